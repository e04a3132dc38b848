// Stand-in for the outside download server of the data zip (DownloadService): a loopback HTTP server that
// serves one file at any path, with Content-Length, and resumes with "Range: bytes=N-" (206 and the rest).
// Reached directly at http://127.0.0.1:<port>/<name> or through the JVM's HTTP proxy settings.
package com.obnovia.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadServer extends LoopbackServer
{
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final File mFile;

	public DownloadServer(File file)
	{
		mFile = file;
	}

	@Override
	protected void answer(HttpExchange ex) throws IOException
	{
		if (!mFile.isFile())
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long size = mFile.length();
		long from = 0;
		boolean partial = false;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = (range != null) ? RANGE.matcher(range.trim()) : null;
		if (m != null && m.matches())
		{
			from = Long.parseLong(m.group(1));
			partial = true;
			if (from >= size)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		long length = size - from;
		// -1 is "no body" for an empty file; a length of 0 would mean chunked
		ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);

		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		OutputStream out = ex.getResponseBody();
		try
		{
			in.seek(from);
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/**
	 * Arguments: file [port, default 0]. Prints the port and serves until the process is stopped.
	 */
	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: DownloadServer <file> [port]");
			System.exit(2);
		}
		File file = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int bound = new DownloadServer(file).start(port);
		System.out.println("DownloadServer serving " + file + " on 127.0.0.1:" + bound);
	}
}

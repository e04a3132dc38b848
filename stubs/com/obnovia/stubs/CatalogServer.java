// Stand-in for the outside catalogue (news) server of PromoManager: a loopback HTTP server that answers
// /get_pages.php/ with "type,id,type,id,..." and /get_page.php/?page_id=<id> with that page's HTML, both
// from the page files <type>_<id>.html in the folder it serves. Requests may come directly or, for the
// host the app names, through the JVM's HTTP proxy settings pointed at this server.
package com.obnovia.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogServer extends LoopbackServer
{
	private static final Pattern PAGE_FILE = Pattern.compile("([a-z]+)_([A-Za-z0-9]+)\\.html");

	private final File mDir;

	public CatalogServer(File dir)
	{
		mDir = dir;
	}

	@Override
	protected void answer(HttpExchange ex) throws IOException
	{
		// For a proxied request the URI is absolute; only its path and query count.
		String path = ex.getRequestURI().getPath();
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		if (path.equals("/get_pages.php"))
		{
			StringBuilder list = new StringBuilder();
			for (File f : pageFiles())
			{
				Matcher m = PAGE_FILE.matcher(f.getName());
				m.matches();
				if (list.length() > 0)
					list.append(',');
				list.append(m.group(1)).append(',').append(m.group(2));
			}
			reply(ex, 200, "text/plain", list.toString().getBytes("UTF-8"));
			return;
		}
		if (path.equals("/get_page.php"))
		{
			String id = param(ex.getRequestURI().getRawQuery(), "page_id");
			for (File f : pageFiles())
			{
				Matcher m = PAGE_FILE.matcher(f.getName());
				if (m.matches() && m.group(2).equals(id))
				{
					reply(ex, 200, "text/html", Files.readAllBytes(f.toPath()));
					return;
				}
			}
		}
		reply(ex, 404, "text/plain", new byte[0]);
	}

	private File[] pageFiles()
	{
		File[] files = mDir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		int n = 0;
		for (File f : files)
		{
			if (f.isFile() && PAGE_FILE.matcher(f.getName()).matches())
				files[n++] = f;
		}
		return Arrays.copyOf(files, n);
	}

	private static String param(String query, String name) throws IOException
	{
		if (query == null)
			return null;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Arguments: [folder of page files, default stubs/catalog] [port, default 0]. Prints the port and
	 * serves until the process is stopped.
	 */
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : "stubs/catalog");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int bound = new CatalogServer(dir).start(port);
		System.out.println("CatalogServer serving " + dir + " on 127.0.0.1:" + bound);
	}
}

// Stand-in for the APK-expansion zip library's ZipResourceFile: streams through java.util.zip, and
// file descriptors with the data offset of STORED (uncompressed) entries.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the zip's central directory once at construction to map each entry name to its local
 * header offset; getInputStream streams entries via java.util.zip, while getAssetFileDescriptor
 * adds that header's name and extra lengths to locate a stored entry's data, giving null for other
 * entries or on I/O errors.
 */
public class ZipResourceFile
{
	private final File mFile;
	private final ZipFile mZip;
	// entry name -> offset of its local file header
	private final HashMap<String, Long> mHeaderOffsets = new HashMap<String, Long>();

	public ZipResourceFile(String path) throws IOException
	{
		mFile = new File(path);
		mZip = new ZipFile(mFile);
		readCentralDirectory();
	}

	public InputStream getInputStream(String entry) throws IOException
	{
		ZipEntry e = mZip.getEntry(entry);
		if (e == null)
			throw new FileNotFoundException(entry);
		return mZip.getInputStream(e);
	}

	/**
	 * Null for a missing or compressed entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String entry)
	{
		ZipEntry e = mZip.getEntry(entry);
		Long header = mHeaderOffsets.get(entry);
		if (e == null || header == null || e.getMethod() != ZipEntry.STORED)
			return null;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(mFile, "r");
			byte[] b = new byte[4];
			try
			{
				// name length and extra length of the local header
				raf.seek(header + 26);
				raf.readFully(b);
			}
			finally
			{
				raf.close();
			}
			long dataOffset = header + 30 + u16(b, 0) + u16(b, 2);
			return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY),
					dataOffset, e.getSize());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	private void readCentralDirectory() throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(mFile, "r");
		try
		{
			// end of central directory record: last 22 bytes plus a comment of up to 65535 bytes
			int tail = (int) Math.min(raf.length(), 22 + 65535);
			byte[] b = new byte[tail];
			raf.seek(raf.length() - tail);
			raf.readFully(b);
			int eocd = -1;
			for (int i = tail - 22; i >= 0; i--)
			{
				if (u32(b, i) == 0x06054b50L)
				{
					eocd = i;
					break;
				}
			}
			if (eocd < 0)
				throw new IOException("No zip end record in " + mFile);
			int count = u16(b, eocd + 10);
			long cdSize = u32(b, eocd + 12);
			long cdOffset = u32(b, eocd + 16);

			byte[] cd = new byte[(int) cdSize];
			raf.seek(cdOffset);
			raf.readFully(cd);
			int p = 0;
			for (int i = 0; i < count && p + 46 <= cd.length; i++)
			{
				if (u32(cd, p) != 0x02014b50L)
					throw new IOException("Bad zip central directory in " + mFile);
				int nameLen = u16(cd, p + 28);
				int extraLen = u16(cd, p + 30);
				int commentLen = u16(cd, p + 32);
				String name = new String(cd, p + 46, nameLen, "UTF-8");
				mHeaderOffsets.put(name, u32(cd, p + 42));
				p += 46 + nameLen + extraLen + commentLen;
			}
		}
		finally
		{
			raf.close();
		}
	}

	private static int u16(byte[] b, int i)
	{
		return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
	}

	private static long u32(byte[] b, int i)
	{
		return (u16(b, i) | ((long) u16(b, i + 2) << 16));
	}
}

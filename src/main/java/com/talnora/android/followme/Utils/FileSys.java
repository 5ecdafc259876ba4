/*
 * File helpers: reading a whole file into memory, and copying a file or a folder tree recursively
 * with an 8 KB buffer.
 */
package com.talnora.android.followme.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSys
{
	/**
	 * The whole file
	 */
	public static byte[] readAll(File file) throws IOException
	{
		// The buffer is sized from the file's length cast to int; readFully fills it exactly or
		// throws EOFException if the file turns out shorter.
		byte[] data = new byte[(int) file.length()];
		java.io.DataInputStream in = new java.io.DataInputStream(new FileInputStream(file));
		try
		{
			in.readFully(data);
		} finally
		{
			in.close();
		}
		return data;
	}

	/**
	 * Copies a folder with all it holds, or a single file, to dest
	 */
	public static void copyDirectory(File src, File dest) throws IOException
	{
		if (src.isDirectory())
		{
			// An existing destination folder is reused, and files already in it are overwritten.
			if (!dest.exists() && !dest.mkdirs())
			{
				throw new IOException("Cannot create " + dest);
			}
			String[] children = src.list();
			for (String child : children)
			{
				copyDirectory(new File(src, child), new File(dest, child));
			}
			return;
		}

		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dest);
			try
			{
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
	}
}

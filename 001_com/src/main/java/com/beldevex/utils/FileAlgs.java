package com.beldevex.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileAlgs {

	/**
	 * Deletes the contents of the folder, and the folder itself when deleteRoot.
	 */
	public static void delTree(File dir, boolean deleteRoot) {
		if(null == dir || !dir.exists())
			return;
		File[] children = dir.listFiles();
		if(null != children) {
			for(File f : children) {
				if(f.isDirectory())
					delTree(f, true);
				else if(!f.delete() && f.exists())
					throw new RuntimeException("Can't delete " + f.getAbsolutePath());
			}
		}
		if(deleteRoot && !dir.delete() && dir.exists())
			throw new RuntimeException("Can't delete " + dir.getAbsolutePath());
	}

	/**
	 * Reads the stream to its end (the stream is left open).
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}

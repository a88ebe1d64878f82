/*
 * Hands out increasing long keys kept as decimal text in a file named nextId.id under a root
 * folder. The constructor creates the folder and seeds the file with 0 if it is absent. Each
 * getKey reads the stored value, adds one, writes it back and returns it, so a fresh file yields
 * 1, then 2.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.utils.ApiAlgs;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileIdGenerator implements IIdGenerator {
	public final static String FILE_NAME = "nextId.id";
	private final String m_fName;
	
	public FileIdGenerator(String rootPath) {
		File root = new File(rootPath);
		root.mkdirs();
		File idFile = new File(root, FILE_NAME);
		m_fName = idFile.getAbsolutePath();
		try {
			File f = new File(m_fName);
			if(!f.exists()) {
				FileWriter writer = new FileWriter(f);
				writer.write(Long.toString(0));
				writer.close();
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
	}
	
	/**
	 * Synchronized on this instance so that the read, increment and write of one call are not
	 * interleaved with another call on the same object.
	 */
	public synchronized long getKey() {
		long current=0;
		try {
			File f = new File(m_fName);
			current = getCurrentValue(f);
			current++;
			setCurrentValue(f, current);
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
		return current;
	}

	private void setCurrentValue(File f, long current) throws IOException {
		FileWriter writer = new FileWriter(f);
		try{
			writer.write(Long.toString(current));
		}finally{
			writer.close();
		}
	}

	private long getCurrentValue(File f) throws IOException {
		// Twenty chars hold any long in decimal, including the sign of Long.MIN_VALUE.
		char[] buf = new char[20];
		FileReader reader = new FileReader(f);
		try {
			int nRead = reader.read(buf, 0, buf.length);
			String s = new String(buf, 0, nRead);
			return Long.parseLong(s);
		} finally {
			reader.close();
		}
	}
}

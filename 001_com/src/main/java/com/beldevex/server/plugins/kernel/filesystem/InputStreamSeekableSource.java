/*
 * Wraps an InputStream as a SeekableSource with a known length and seek support. A stream that
 * supports mark is measured by skipping to the end and then reset. Any other stream is copied
 * whole into a ByteArrayInputStream, whose reset returns to position 0. Seeking resets to the
 * start and skips forward pos bytes, so it relies on that mark or start position.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.solvilor.delta.SeekableSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamSeekableSource implements SeekableSource{
	
	private InputStream m_is;
	private final long m_length;
	final int READ_SIZE = 4096;
	/**
	 * 256 MiB. This is the mark read limit, and it caps how far the constructor skips when
	 * measuring a markable stream.
	 */
	public final static int MAX_IS_SIZE = 256*1024*1024;

	public InputStreamSeekableSource(InputStream is) throws IOException {
		if (is.markSupported()) {
			m_is = is;
			m_is.mark(MAX_IS_SIZE);
			m_length = skipFully(m_is, MAX_IS_SIZE);
			m_is.reset();
		}else {
			// stream can't be rewound: buffer it fully in memory
			long readed = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[READ_SIZE];
			int nRead;
			while ((nRead= is.read(buf)) != -1) {
				bos.write(buf, 0, nRead);
				readed += nRead;
			}
			m_is  = new ByteArrayInputStream(bos.toByteArray());
			m_length = readed;
		}
	}

	@Override
	public void close() throws IOException {
		m_is = null;
	}

	@Override
	public long length() throws IOException {
		return m_length;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return m_is.read(b, off, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		m_is.reset();
		skipFully(m_is, pos);
	}
	
	public InputStream getInternalIS(){
		return m_is;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked. When skip makes no progress it reads one
	 * byte to tell end of stream from a stall. It returns the bytes actually passed, which is
	 * below n only at end of stream.
	 */
	private static long skipFully(InputStream is, long n) throws IOException {
		long total = 0;
		while (total < n) {
			long s = is.skip(n - total);
			if (s <= 0) {
				if (is.read() == -1) {
					break;
				}
				s = 1;
			}
			total += s;
		}
		return total;
	}

}

package com.solvilor.delta;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Computes the GDIFF delta that turns a source into a target (javaxdelta).
 */
public class Delta {

	/**
	 * Writes to out the delta from src to the first targetLen bytes of target.
	 */
	public static void computeDelta(SeekableSource src, InputStream target, int targetLen, GDiffWriter out)
			throws IOException {
		new com.nothome.delta.Delta().compute(new SourceAdapter(src), new LimitedInputStream(target, targetLen), out);
	}

	/**
	 * Reads at most the given number of bytes of the wrapped stream.
	 */
	private static class LimitedInputStream extends FilterInputStream {
		private long m_left;

		LimitedInputStream(InputStream in, long limit) {
			super(in);
			m_left = limit;
		}

		@Override
		public int read() throws IOException {
			if(m_left <= 0)
				return -1;
			int b = super.read();
			if(b >= 0)
				m_left--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if(m_left <= 0)
				return -1;
			int n = super.read(b, off, (int) Math.min(len, m_left));
			if(n > 0)
				m_left -= n;
			return n;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}

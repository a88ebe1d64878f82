package com.solvilor.delta;

import java.io.IOException;

/**
 * A source of bytes that can be read from any position: the base a delta is computed against and
 * applied to.
 */
public interface SeekableSource {
	void seek(long pos) throws IOException;

	long length() throws IOException;

	/**
	 * Reads like InputStream.read: -1 at the end.
	 */
	int read(byte[] b, int off, int len) throws IOException;

	void close() throws IOException;
}

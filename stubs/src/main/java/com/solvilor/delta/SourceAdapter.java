package com.solvilor.delta;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows a {@link SeekableSource} as the javaxdelta (com.nothome.delta) source, filling each buffer
 * as far as the source goes.
 */
class SourceAdapter implements com.nothome.delta.SeekableSource {
	private final SeekableSource m_src;

	SourceAdapter(SeekableSource src) {
		m_src = src;
	}

	@Override
	public void seek(long pos) throws IOException {
		m_src.seek(pos);
	}

	@Override
	public int read(ByteBuffer bb) throws IOException {
		byte[] buf = new byte[bb.remaining()];
		int total = 0;
		while(total < buf.length) {
			int n = m_src.read(buf, total, buf.length - total);
			if(n < 0)
				break;
			if(n == 0)
				continue;
			total += n;
		}
		if(total == 0 && buf.length > 0)
			return -1;
		bb.put(buf, 0, total);
		return total;
	}

	@Override
	public void close() throws IOException {
		m_src.close();
	}
}

package com.beldevex.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a list in sub-lists of at most the given size.
 */
@SuppressWarnings("rawtypes")
public class ListSplitter implements Iterable<List> {
	private final List m_list;
	private final int m_chunkSize;

	public ListSplitter(List list, int chunkSize) {
		if(chunkSize <= 0)
			throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
		m_list = list;
		m_chunkSize = chunkSize;
	}

	@Override
	public Iterator<List> iterator() {
		return new Iterator<List>() {
			int m_pos = 0;

			@Override
			public boolean hasNext() {
				return m_pos < m_list.size();
			}

			@Override
			public List next() {
				if(!hasNext())
					throw new NoSuchElementException();
				int end = Math.min(m_list.size(), m_pos + m_chunkSize);
				List res = m_list.subList(m_pos, end);
				m_pos = end;
				return res;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}

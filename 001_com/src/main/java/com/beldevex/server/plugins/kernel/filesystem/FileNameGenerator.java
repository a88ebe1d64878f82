/*
 * Maps a non-negative id to a path under a directory by writing the id in base sz: the last digit
 * becomes the file name, and higher digits become nested folders named f plus the digit.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import java.io.File;
import java.util.Stack;

public class FileNameGenerator {

	private int m_size;
	private final String m_ext;
	private String m_dir;

	public FileNameGenerator(String dir, int sz, String ext) {
		if(sz<2) {
			throw new IllegalArgumentException("sz");
		}
		m_size = sz;
		m_ext = null==ext?"":"."+ext;
		m_dir = dir;
		if(!m_dir.endsWith(File.separator)
				&&!m_dir.endsWith("/")) {
			m_dir += File.separator;
		}
	}

	public String get(long id) {
		if(id<0) {
			throw new IllegalArgumentException("id");
		}

		StringBuffer res = new StringBuffer();
		res.append(m_dir);

		// With sz 10 and id 1234, the name is 4 and the loop pushes 3, 2, 1, so popping gives
		// f1/f2/f3/4 plus the extension.
		Stack<Integer> st = new Stack<Integer>();

		int fname = (int)(id%m_size);

		long f = id/m_size;
		while(f!=0) {
			int f2 = (int)(f%m_size);
			f /= m_size;
			st.push(f2);
		}

		while(!st.empty()) {
			res.append('f').append(st.pop()).append('/');
		}

		res.append(fname).append(m_ext);

		return res.toString();
	}
}

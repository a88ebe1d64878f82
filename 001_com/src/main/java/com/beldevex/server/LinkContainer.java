package com.beldevex.server;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores the positions of text parts matching a regular expression
 */
public class LinkContainer {

	private ArrayList<Integer> m_from;

	private ArrayList<Integer> m_to;

	private int m_index = 0;

	public LinkContainer() {
		m_from = new ArrayList<Integer>();
		m_to = new ArrayList<Integer>();
	}

	/**
	 * find all text's slices matched to regular expression and store it 
	 * @param str  - input text
	 * @param regexp -regular expression
	 */
	public void addLinks(String str, String regexp) {
		Pattern pat;
		Matcher matcher;
		boolean flag;

		// Repeated calls append to earlier matches without sorting them or resetting the cursor.
		pat = Pattern.compile(regexp);
		matcher = pat.matcher(str);
		flag = matcher.find();
		while (flag) {
			// Both lists always grow together, so one index serves both; end is exclusive.
			m_from.add(new Integer(matcher.start()));
			m_to.add(new Integer(matcher.end()));
			flag = matcher.find();
		}
	}

	/**
	 * Returns -1 once the cursor passes the last match, or at once when nothing matched.
	 */
	public int getStart() {
		if ((m_index > -1) && (m_index < m_from.size())) {
			return (m_from.get(m_index)).intValue();
		}
		return -1;
	}

	public int getEnd() {
		if ((m_index > -1) && (!this.isEOF())) {
			return (m_to.get(m_index)).intValue();
		}
		return -1;
	}

	public void next() {
		m_index++;
	}

	public boolean isEOF() {
		if (m_index >= m_from.size()) {
			return true;
		}
		return false;
	}
}

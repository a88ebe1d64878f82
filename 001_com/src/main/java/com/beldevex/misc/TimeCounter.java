/*
 * Accumulates timing per named section. enterSection starts a section's clock and counts the
 * entry, and leaveSection adds the time since the latest entry to that section's total. getResult
 * prints every section with its entry count and total. Each leaveSection needs a preceding
 * enterSection with the same name.
 */
package com.beldevex.misc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class TimeCounter {
	private HashMap<String, Stat> m_sections;

	public class Stat {
		private long m_enterTime;
		private int m_enterCount;
		private long m_totalTime;

		public Stat() {
			m_enterTime = System.currentTimeMillis();
			m_enterCount = 1;
		}

		public void countTotalTime() {
			m_totalTime += System.currentTimeMillis() - m_enterTime;
		}

		public void incEnterCount() {
			m_enterCount++;
		}

		public int getEnterCount() {
			return m_enterCount;
		}

		public long getTotalTime() {
			return m_totalTime;
		}

		public long getEnterTime() {
			return m_enterTime;
		}

		public void setEnterTime(long m_enterTime) {
			this.m_enterTime = m_enterTime;
		}
	}

	public TimeCounter() {
		m_sections = new HashMap<String, Stat>();
	}

	public void enterSection(String sectionName) {
		if (m_sections.get(sectionName) != null) {
			Stat value = (Stat) m_sections.get(sectionName);
			value.incEnterCount();
			// Re-entering resets the start time, so two enters before one leave count only the
			// time since the second enter.
			value.setEnterTime(System.currentTimeMillis());
		} else {
			m_sections.put(sectionName, new Stat());
		}
	}

	public void leaveSection(String sectionName) {
		// An unknown name yields null here and a NullPointerException on the next line.
		Stat value = (Stat) m_sections.get(sectionName);
		value.countTotalTime();
	}
	
	public String getResult() {
		String result = "";
		Collection keys = m_sections.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Stat element = (Stat) m_sections.get(key);
			result = result.concat( key + "\n" + 
									"    " +
									element.getEnterCount() + "    " + element.getTotalTime() + "\n" );
		}
		return result;
	}

	public HashMap getSections() {
		return m_sections;
	}

}

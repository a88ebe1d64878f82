/*
 * Base render data item whose id is fixed at construction by generateId.
 */
package com.beldevex.document.render.data;

public class DataItem {
	private String m_uniqueId = generateId(this);

	public String getUniqueId() {
		return m_uniqueId;
	}
	
	/**
	 * For example, hashCode 255 and a truncated time of 4096 give "ff1000"; a negative truncated
	 * time is negated first.
	 */
	protected static String generateId(Object obj) {
		int objId = obj.hashCode();
		int time = (int) System.currentTimeMillis();
		if (time < 0) time = 0 - time;
		return Integer.toHexString(objId) + Integer.toHexString(time);
	}
}

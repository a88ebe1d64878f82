/*
 * GwtVariant subtype holding an array of boxed Longs, so the array and each element may be null.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtVariant;

public class GwtArrayOfLong extends GwtVariant {

	private Long[] m_value;

	public Long[] getValue() {
		return m_value;
	}

	public void setValue(Long[] value) {
		this.m_value = value;
	}
	
}

/*
 * Response mapping strings to Integers in a LinkedHashMap, which keeps keys in insertion order
 * when iterated.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.LinkedHashMap;

public class GwtGetIconLibrariesResponse extends GwtBasicResponse {

	/**
	 * Starts empty, and getLibs returns the live map.
	 */
	LinkedHashMap<String, Integer> m_libs = new LinkedHashMap<String, Integer>();

	public LinkedHashMap<String, Integer> getLibs() {
		return m_libs;
	}

	public void setLibs(LinkedHashMap<String, Integer> libs) {
		this.m_libs = libs;
	}
}

/*
 * Response carrying a package as a HashMap from string keys to string values, plus an int cache
 * version that defaults to 0.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.HashMap;

public class GwtLoadLocalizationPkgResponse extends GwtBasicResponse{

	/**
	 * Package-private; the map is stored and returned as given, so changes through the getter
	 * reach this response.
	 */
	HashMap<String, String> m_package;
	int m_cacheVersion;

	public int getCacheVersion() {
		return m_cacheVersion;
	}
	public void setCacheVersion(int cacheVersion) {
		m_cacheVersion = cacheVersion;
	}
	public HashMap<String, String> getPackage() {
		return m_package;
	}
	public void setPackage(HashMap<String, String> package1) {
		m_package = package1;
	}
}

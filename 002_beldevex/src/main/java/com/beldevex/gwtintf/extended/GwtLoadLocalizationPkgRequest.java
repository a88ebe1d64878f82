/*
 * Session request naming one package by string; the parameter is package1 because package is a
 * reserved word.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtLoadLocalizationPkgRequest extends GwtSessionRequest{

	private String m_package;

	public String getPackage() {
		return m_package;
	}

	public void setPackage(String package1) {
		m_package = package1;
	}
}

/*
 * Asks the server to transform wiki source text within a session, naming an algorithm and passing
 * ConvertParameters.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.dom.ConvertParameters;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtWikiTransformRequest extends GwtSessionRequest {
	
	String m_source;
	String m_algorythm;

	/**
	 * Created eagerly, so getParams is non-null unless setParams is passed null; the source and
	 * algorithm strings are package-private and start as null.
	 */
	private ConvertParameters m_params = new ConvertParameters();

	public String getAlgorythm() {
		return m_algorythm;
	}

	public void setAlgorythm(String algorythm) {
		this.m_algorythm = algorythm;
	}

	public String getSource() {
		return m_source;
	}

	public void setSource(String source) {
		this.m_source = source;
	}

	public ConvertParameters getParams() {
		return m_params;
	}

	public void setParams(ConvertParameters params) {
		this.m_params = params;
	}
}

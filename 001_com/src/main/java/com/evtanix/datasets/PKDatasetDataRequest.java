/*
 * Mutable carrier of everything a dataset needs to answer one data request: the server, factory
 * params, auth scheme, locale and a distinct-field name.
 */
package com.evtanix.datasets;

import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.soap.AuthScheme;

import java.util.Locale;

public class PKDatasetDataRequest {

	/**
	 * Every field starts null until its setter is called, and no setter checks its argument.
	 */
	private Server m_server;
	private DatasetFactoryParams m_params;
	private AuthScheme m_authScheme;
	private Locale m_locale;
	private String m_distinctFieldName;
	
	
	public String getDistinctFieldName() {
		return m_distinctFieldName;
	}


	public void setDistinctFieldName(String distinctFieldName) {
		m_distinctFieldName = distinctFieldName;
	}


	public AuthScheme getAuthScheme() {
		return m_authScheme;
	}


	public void setAuthScheme(AuthScheme authScheme) {
		m_authScheme = authScheme;
	}


	public Server getServer() {
		return m_server;
	}

	
	public void setServer(Server server) {
		m_server = server;
	}

	
	public DatasetFactoryParams getParams() {
		return m_params;
	}

	
	public void setParams(DatasetFactoryParams params) {
		m_params = params;
	}


	public Locale getLocale() {
		return m_locale;
	}


	public void setLocale(Locale locale) {
		m_locale = locale;
	}
}

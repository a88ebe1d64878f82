/*
 * An auth scheme that holds a single session string, null until setSession is called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtSessionAuthScheme extends GwtAuthScheme implements IsSerializable {
	private static final long serialVersionUID = -5287988663741058461L;
	/**
	 * The field is package-private, so classes in this package can read it without the getter.
	 */
	String session;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
	
}

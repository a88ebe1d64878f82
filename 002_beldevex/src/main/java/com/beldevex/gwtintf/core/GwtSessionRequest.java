/*
 * A basic request that adds an auth scheme, which the list and modification requests inherit; the
 * scheme is null until setScheme is called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtSessionRequest extends GwtBasicRequest implements IsSerializable {

    private static final long serialVersionUID = 5603600656658704538L;

    GwtAuthScheme m_scheme;

    public GwtAuthScheme getScheme() {
	return m_scheme;
    }

    public void setScheme(GwtAuthScheme scheme) {
	m_scheme = scheme;
    }
}

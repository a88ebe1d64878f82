/*
 * Base request carrying a header map from string keys to Serializable values; the map starts
 * empty, and setHeaders replaces the whole map, so entries added earlier are dropped.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashMap;

public class GwtBasicRequest implements IsSerializable {
    private static final long serialVersionUID = -1401398426345573571L;

    HashMap<String, Serializable> m_headers = new HashMap<String, Serializable>();
    public void setHeaders(HashMap<String, Serializable> m_headers) {
        this.m_headers = m_headers;
    }
    public HashMap<String, Serializable> getHeaders() {
        return m_headers;
    }
}

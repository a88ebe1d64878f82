/*
 * Request base for GWT RPC that carries a mutable map of named header values.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtBasicRequest implements IsSerializable {
    private static final long serialVersionUID = -1401398426345573571L;

    HashMap<String, Object> m_headers = new HashMap<>();

    /**
     * Replaces the map reference outright, so passing null makes getHeaders return null.
     */
    public void setHeaders(HashMap<String, Object> headers) {
        m_headers = headers;
    }
    public HashMap<String, Object> getHeaders(){
        return m_headers;
    }
}

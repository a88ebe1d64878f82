/*
 * Base response with a header map like GwtBasicRequest's, but its values are typed Object; it
 * starts empty, and setHeaders swaps in the given map.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtBasicResponse implements IsSerializable {
    HashMap<String, Object> m_headers = new HashMap<String, Object>();
    private static final long serialVersionUID = 6517795916509910833L;

    public HashMap<String, Object> getHeaders()
    {
        return m_headers;
    }
    public void setHeaders(HashMap<String, Object> headers)
    {
        m_headers = headers;
    }
}

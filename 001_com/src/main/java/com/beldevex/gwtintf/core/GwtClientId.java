/*
 * Wraps a client identifier string as a GwtVariant so it can travel in variant-typed fields over
 * GWT RPC.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtClientId extends GwtVariant implements IsSerializable{
    private static final long serialVersionUID = 2515327935915318785L;

    String  m_clientId;
    
    public static final String PROP_CLIENT_ID = "clientId";

    public String getClientId() {
        return m_clientId;
    }

    public void setClientId(String clientId) {
        m_clientId = clientId;
    }

    /**
     * Returns the raw id, so an unset id yields null rather than formatted text.
     */
    @Override
    public String toString() {
        return m_clientId;
    }
}

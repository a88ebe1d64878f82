/*
 * Variant value wrapping a client id string, with PROP_CLIENT_ID holding the constant "clientId".
 * toString returns the raw id, which is null for an instance built with the no-argument
 * constructor and never set.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtClientId extends GwtVariant implements IsSerializable {
    private static final long serialVersionUID = 2515327935915318785L;
    
    public static final String PROP_CLIENT_ID = "clientId";

    String m_clientId;

    public String getClientId()
    {
        return m_clientId;
    }

    public void setClientId(String clientId)
    {
        m_clientId = clientId;
    }

    public String toString() {
        return m_clientId;
    }
    
    public GwtClientId() {
    }
    
    public GwtClientId(String clientId) {
        m_clientId = clientId;
    }
}

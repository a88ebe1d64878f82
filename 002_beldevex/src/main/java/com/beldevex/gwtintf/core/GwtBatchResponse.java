/*
 * Holds a GwtModificationResponse array that starts at zero length, so code iterating a fresh
 * instance sees no entries rather than hitting null.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtBatchResponse implements IsSerializable
{
    private static final long serialVersionUID = -7594274586269185213L;
    GwtModificationResponse[] m_responses = new GwtModificationResponse[0];
    public GwtModificationResponse[] getResponses()
    {
        return m_responses;
    }
    public void setResponses(GwtModificationResponse[] responses)
    {
        m_responses = responses;
    }
}

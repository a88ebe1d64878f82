/*
 * Session request bundling GwtModificationRequest objects into one array, which is empty by
 * default, so a fresh batch has zero entries rather than null.
 */
package com.beldevex.gwtintf.core;

public class GwtBatchRequest extends GwtSessionRequest
{
    private static final long serialVersionUID = -4503740119639437624L;

    GwtModificationRequest[] m_requests = new GwtModificationRequest[0];

    public GwtModificationRequest[] getRequests()
    {
        return m_requests;
    }
    public void setRequests(GwtModificationRequest[] requests)
    {
        m_requests = requests;
    }
}

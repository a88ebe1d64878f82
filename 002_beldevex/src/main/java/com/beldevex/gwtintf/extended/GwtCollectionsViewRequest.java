/*
 * Batch wrapper that groups several GwtCollectionViewRequest objects in one serialisable message.
 * Unlike the session requests, it extends nothing.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;

import java.util.ArrayList;

public class GwtCollectionsViewRequest implements IsSerializable {
    
    /**
     * Starts empty and is returned live, so callers can add requests straight through getRequests.
     */
    private ArrayList<GwtCollectionViewRequest> m_requests = new ArrayList<GwtCollectionViewRequest>();

    public ArrayList<GwtCollectionViewRequest> getRequests() {
        return m_requests;
    }

    public void setRequests(ArrayList<GwtCollectionViewRequest> requests) {
        this.m_requests = requests;
    }
}

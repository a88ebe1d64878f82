/*
 * Session-bound request that carries an ordered list of GwtOperation entries to apply, the parent
 * id they belong under and an application base URL.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class GwtModificationRequest  
    extends GwtSessionRequest implements IsSerializable{
    
    private static final long serialVersionUID = 3578056678812740935L;
    
    ArrayList<GwtOperation> m_opList = new ArrayList<GwtOperation>();
    /**
     * Primitive long, so an unset parent id reads as 0 rather than null, unlike the nullable
     * parent id of GwtCollectionViewRequest.
     */
    long m_parentId;
    String m_appBaseUrl;
    
    public ArrayList<GwtOperation> getOperations() {
        return m_opList;
    }
    public void setOperations(ArrayList<GwtOperation> opList) {
        this.m_opList = opList;
    }
    public long getParentId() {
        return m_parentId;
    }
    public void setParentId(long parentId) {
        this.m_parentId = parentId;
    }
    public String getAppBaseUrl() {
        return m_appBaseUrl;
    }
    public void setAppBaseUrl(String appBaseUrl) {
        this.m_appBaseUrl = appBaseUrl;
    }

}

/*
 * Wraps a HashMap with untyped keys and values as a GwtVariant; the map stays null until setMap is
 * called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtHashMap extends GwtVariant implements IsSerializable {
    private HashMap<Object, Object>  m_map;

    public HashMap<Object, Object> getMap() {
        return m_map;
    }

    public void setMap(HashMap<Object, Object> map) {
        m_map = map;
    }
    
}

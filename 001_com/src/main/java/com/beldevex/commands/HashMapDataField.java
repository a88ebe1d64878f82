/*
 * Carries a raw HashMap as a CUSTOM-typed DataField with a null base value, keeping the given map
 * reference as is.
 */
package com.beldevex.commands;

import java.util.HashMap;

public class HashMapDataField extends DataField{
    HashMap m_map;

    public HashMap getMap() {
        return m_map;
    }

    public void setMap( HashMap m_map ) {
        this.m_map = m_map;
    }

    public HashMapDataField(HashMap data){
        super(null, Type.CUSTOM);
        m_map = data;
    }
}

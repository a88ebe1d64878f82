/*
 * Wraps a GwtActivityData value as a CUSTOM-typed DataField with a null base value; getData and
 * setData read and replace that payload.
 */
package com.beldevex.commands;

import com.beldevex.gwtintf.core.GwtActivityData;

public class ActivityDataField extends DataField{

    private GwtActivityData m_data;

    public ActivityDataField(GwtActivityData data){
        super(null, Type.CUSTOM);
        m_data = data;
    }

    public GwtActivityData getData() {
        return m_data;
    }

    public void setData(GwtActivityData data) {
        this.m_data = data;
    }

}

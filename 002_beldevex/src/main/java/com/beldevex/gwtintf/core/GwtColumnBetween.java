/*
 * Where-expression for a column between two GwtVariant bounds; the setters take GwtVariant, but
 * the getters return Object, so callers must cast.
 */
package com.beldevex.gwtintf.core;

public class GwtColumnBetween extends GwtColumnExpr {
    GwtVariant m_to;
    GwtVariant m_from;
    
    public Object getTo() {
        return m_to;
    }
    public void setTo(GwtVariant to) {
        this.m_to = to;
    }
    public Object getFrom() {
        return m_from;
    }
    public void setFrom(GwtVariant from) {
        this.m_from = from;
    }


}

/*
 * Column where-expression that adds one string value, which is null until set.
 */
package com.beldevex.gwtintf.core;

public class GwtColumnExprValued extends GwtColumnExpr {
    String m_value;
    
    public String getValue() {
        return m_value;
    }
    public void setValue(String value) {
        m_value = value;
    }

}

/*
 * Base where-expression naming one column; GwtColumnBetween and GwtColumnExprValued extend it with
 * bounds or a string value.
 */
package com.beldevex.gwtintf.core;

public class GwtColumnExpr extends GwtWhereExpr {
    String m_columnName;
    public String getColumnName() {
        return m_columnName;
    }

    public void setColumnName(String columnName) {
        m_columnName = columnName;
    }
}

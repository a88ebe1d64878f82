/*
 * The base where-expression, which carries one boolean not flag, false by default, that every
 * subclass inherits.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtWhereExpr implements IsSerializable {
	
    private static final long serialVersionUID = 1L;
    boolean m_not;

    public boolean isNot() {
	return m_not;
    }

    public void setNot(boolean not) {
	m_not = not;
    }
}

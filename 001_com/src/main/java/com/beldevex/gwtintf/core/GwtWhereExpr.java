/*
 * Empty serializable base for where-expressions such as GwtInExpr and GwtColumnBetween.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtWhereExpr implements IsSerializable {
    private static final long serialVersionUID = 1L;

}

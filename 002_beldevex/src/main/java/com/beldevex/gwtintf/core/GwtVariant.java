/*
 * The root serializable value type, which numbers, maps, nulls and other wrappers extend; toString
 * returns "GwtVariant" unless a subclass overrides it.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtVariant implements IsSerializable {

    private static final long serialVersionUID = 1229532299792414236L;

    @Override
    public String toString() {
	return "GwtVariant";
    }
}

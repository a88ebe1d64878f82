/*
 * A checked exception with no state of its own, which GwtEAuth and GwtServerException extend.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtException extends Exception implements IsSerializable{
	private static final long serialVersionUID = 1L;
}

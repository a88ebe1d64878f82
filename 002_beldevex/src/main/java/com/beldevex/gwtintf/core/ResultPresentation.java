/*
 * A serializable enum with two constants, RPC and CSV.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum ResultPresentation implements IsSerializable{
	RPC,
	CSV
}

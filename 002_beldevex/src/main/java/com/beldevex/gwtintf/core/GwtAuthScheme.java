/*
 * Empty GWT-serializable type with no fields besides its serialVersionUID.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtAuthScheme implements IsSerializable {
    private static final long serialVersionUID = 2683518236237658146L;
    
}

/*
 * Holds one field name, fixed at construction and readable only from within this package.
 */
package com.beldevex.server.plugins.kernel.filesystem.hprops;

import com.beldevex.utils.IName;

public class HPropRequest {
    final private IName m_field;

    public HPropRequest(IName field) {
        super();
        m_field = field;
    }

    IName getField() {
        return m_field;
    }

    
}

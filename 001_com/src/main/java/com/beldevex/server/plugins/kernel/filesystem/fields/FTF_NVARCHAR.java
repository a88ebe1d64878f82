/*
 * String field stored as an NVARCHAR column; each constructor passes straight to FTF_SIMPLE, which
 * builds the column definition from name, size and default.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

/**
 * String field
 *
 */
public class FTF_NVARCHAR extends FTF_SIMPLE {

    public FTF_NVARCHAR() {
        super();
    }

    public FTF_NVARCHAR(String name) {
        super(name);
    }
    
    public FTF_NVARCHAR(String name, int size) {
        super(name, size);
    }

    public FTF_NVARCHAR(String name, int size, String defVal) {
        super(name, size, defVal);
    }

}

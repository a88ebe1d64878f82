/*
 * A node in the pivot's column header tree. It links to its parent and children and holds the
 * header value with its field metadata. bottom marks the last header level, under which the result
 * cells sit.
 */
package com.beldevex.document.flexreports.pivot;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldMetadata;

import java.util.ArrayList;

public class PivotColumn {
    PivotColumn parent;
    FieldMetadata fmeta;
    boolean bottom;
    DataField value;
    public PivotColumn(PivotColumn parent, DataField value, boolean bottom, FieldMetadata fmeta) {
        super();
        this.parent = parent;
        this.value = value;
        this.bottom = bottom;
        this.fmeta = fmeta;
    }
    ArrayList<PivotColumn> nodes = new ArrayList<PivotColumn>();
}

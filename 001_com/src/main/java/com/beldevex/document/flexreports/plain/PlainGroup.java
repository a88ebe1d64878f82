/*
 * Holds one node of the plain report's grouping tree. Besides the parent, grouping value, bottom
 * flag and field metadata kept by PivotRow, it stores the records collected under the group and
 * the aggregate values computed for it.
 */
package com.beldevex.document.flexreports.plain;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.flexreports.pivot.PivotRow;
import com.beldevex.document.render.data.DatasetFieldItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PlainGroup extends PivotRow{
    public PlainGroup(PivotRow parent, DataField value,
            boolean bottom, FieldMetadata fmeta) {
        super(parent, value, bottom, fmeta);
        
    }

    /**
     * Records that fall directly under this group, in arrival order, each mapping a field name to
     * its item; for a bottom group the size sets its row span.
     */
    ArrayList<HashMap<String, DatasetFieldItem>> m_records = new ArrayList<HashMap<String,DatasetFieldItem>>();
    /**
     * Aggregate values keyed by aggregate name, matched against column names when printing;
     * setAggs replaces the whole map.
     */
    HashMap<String, DataField> m_aggs = new HashMap<String, DataField>();
    public ArrayList<HashMap<String, DatasetFieldItem>> getRecords() {
        return m_records;
    }
    public void setRecords(ArrayList<HashMap<String, DatasetFieldItem>> records) {
        this.m_records = records;
    }
    public HashMap<String, DataField> getAggs() {
        return m_aggs;
    }
    public void setAggs(HashMap<String, DataField> aggs) {
        this.m_aggs = aggs;
    }
}

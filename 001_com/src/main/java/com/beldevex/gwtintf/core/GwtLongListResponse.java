/*
 * Carries a list result from the server: column names, a flat list of variant values, an integer
 * source status and an export identifier.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Arrays;

public class GwtLongListResponse extends GwtBasicResponse  implements IsSerializable{
    private static final long serialVersionUID = 2357263162593487989L;
    
    ArrayList<String> m_colNames = new ArrayList<String>();
    ArrayList<GwtVariant> m_values = new ArrayList<GwtVariant>();
    private int m_sourceStatus;
    private String m_exportGuid;
    
    /**
     * colNames and values return the live lists for in-place filling, while getColNames and
     * setColNames convert to and from arrays.
     */
    public ArrayList<String> colNames() {
        return m_colNames;
    }
    public ArrayList<GwtVariant> values() {
        return m_values;
    }    
    public String[] getColNames(){
        // Returns a new array, so edits to it do not reach m_colNames.
        return m_colNames.toArray(new String[0]);
    }
    public void setColNames(String[] v){
        // Copies into a new ArrayList because Arrays.asList gives a fixed-size view; this keeps
        // colNames().add usable. A null array throws NullPointerException.
        m_colNames = new ArrayList<String>(Arrays.asList(v));
    }
	public int getSourceStatus() {
		return m_sourceStatus;
	}
	public void setSourceStatus(int sourceStatus) {
		m_sourceStatus = sourceStatus;
	}
	public String getExportGuid() {
		return m_exportGuid;
	}
	public void setExportGuid(String exportGuid) {
		m_exportGuid = exportGuid;
	}
}

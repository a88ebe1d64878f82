/*
 * Declares a table holding one file reference field, named data.
 */
package com.beldevex.server.plugins.kernel.tables;

public class TFileData extends TBase {
	public static final FieldDef data = TFile.createRefField("data");
	
    public TFileData() {
    	addField(getVersion() + 1, data);
    }
}

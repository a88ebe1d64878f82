/*
 * Field value that reads the name column of TFile for a referenced file. The other constructor
 * points at any table and field, which is how subclasses reuse it.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.VObject;

/**
 * get file name
 *
 */
public class FileName  extends RefFileFieldValue implements VObject.IVOSerializable{
	
	public FileName(String tabName, String fieldName) {
		super(tabName, fieldName);
	}

	public FileName() {
		super(TFile.class.getName(), TFile.name.getName());
	}

	public void fromVObject(VObject vObj) {
	}

	public VObject toVObject() {
		VObject vObj = new VObject(this);

		return vObj;
	}
}

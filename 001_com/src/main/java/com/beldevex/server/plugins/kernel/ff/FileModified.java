/*
 * Field value that reads the modified column of TFile for a referenced file by default. The
 * two-argument constructor lets callers read another table and field.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.VObject;

/**
 * get file modification time
 */
public class FileModified extends RefFileFieldValue implements VObject.IVOSerializable{

	public FileModified(String tabName, String fieldName) {
		super(tabName, fieldName);
	}

	public FileModified() {
		super(TFile.class.getName(), TFile.modified.getName());
	}

	public void fromVObject(VObject obj) {
	}

	public VObject toVObject() {
		VObject vObj = new VObject(this);

		return vObj;
	}
}

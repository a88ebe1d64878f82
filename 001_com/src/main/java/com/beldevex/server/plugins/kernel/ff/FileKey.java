/*
 * Field value that reads the key column of TFileKey for a referenced file. VObject conversion
 * wraps the object itself and reads nothing back.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.VObject;

/**
 * get file key 
 */
public class FileKey extends RefFileFieldValue implements VObject.IVOSerializable{

	public FileKey() {
		super(TFileKey.class.getName(), TFileKey.key.getName());
	}

	public void fromVObject(VObject vObj) {
	}

	public VObject toVObject() {
		VObject vObj = new VObject(this);

		return vObj;
	}
}

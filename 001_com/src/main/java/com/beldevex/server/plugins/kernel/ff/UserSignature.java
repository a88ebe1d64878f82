/*
 * Reads the signature field from the TUser table row of the referenced file; its VObject hooks
 * keep no state, and toVObject returns null.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.VObject;

public class UserSignature extends RefFileFieldValue implements VObject.IVOSerializable{
	public UserSignature() {
		super(TUser.class.getName(), TUser.signature.getName());
	}

	public void fromVObject(VObject vObj) {
	}

	@Override
	public VObject toVObject() {
		return null;
	}
}

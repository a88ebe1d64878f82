/*
 * Text variant of the internal blob field. The parent stores String values as UTF-8 bytes, and
 * getResponseValue decodes the stored bytes back into a String.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.utils.ApiAlgs;

import java.io.UnsupportedEncodingException;

public class FTF_INTERNALBLOB extends FTF_BINARYINTERNALBLOB {
	public FTF_INTERNALBLOB() {}
	public FTF_INTERNALBLOB(String name) {setName(name);}

	@Override
	public Object getResponseValue(Object value) {
		byte[] barr = (byte[])super.getResponseValue(value);
		
		if (null == value){
			return null;
		}
		
		try {
			String str = new String(barr, "utf-8");
			return str;
		} catch (UnsupportedEncodingException e) {
			ApiAlgs.rethrowException(e);
		}
		
		return null;
	}
}

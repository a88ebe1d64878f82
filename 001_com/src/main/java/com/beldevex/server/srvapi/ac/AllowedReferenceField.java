/*
 * Names a reference field of a file type as a principal and turns it into that field's id through
 * the metadata API. The file type starts as the FTFile class name. With no key set, the key
 * becomes the creator field's name, through the superclass constructor or after deserialization.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

public class AllowedReferenceField extends AllowedPrincipal implements StringSerializer.IAfterDeserialization{

	private String fileType = FTFile.class.getName() ;
	public String ggetFileType() {
		return fileType;
	}
	public void ssetFileType(String fileType) {
		this.fileType = fileType;
	}
	@Override
	public void afterDeserialization() {
		if (null == getKey())
			 setKey(FTFile.f_creator.getName());
	}
	@Override
	public long ggetId() throws EFiles.EDbObjectNotFound {
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		// The file type is looked up by name, then the field by this key. assertTrue stops the
		// call when the field is not an IFileTypeRef, and its message names the field's actual
		// class.
		IField f = meta.getFiletype(ggetFileType()).getField(getKey());
		TFUtils.assertTrue(f instanceof IFileTypeRef,"Expected reference field but: "+f.getClass().getName());
		return f.getId();
	}
}

/*
 * Holds a group principal by key and turns it into a group id when asked. When no key is set, the
 * project readers group key is used, both at construction and after string deserialization.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

public class AllowedGroup extends AllowedPrincipal implements StringSerializer.IAfterDeserialization{

	public AllowedGroup(){
		afterDeserialization();
	}
	
	@Override
	public void afterDeserialization() {
		if (null == getKey())
			 setKey(SrvApiConsts.Groups.ProjectReaders.getKey());		
	}
	
	@Override
	public long ggetId() throws EFiles.EDbObjectNotFound {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		return gen.getIdByKey(FTGroup.class.getName(), getKey());
	}
}

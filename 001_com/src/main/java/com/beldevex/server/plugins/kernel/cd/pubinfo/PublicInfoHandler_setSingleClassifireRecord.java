/*
 * Replaces the records of one filetype under a parent with a single new record. It reads the
 * filetype, name, data and an optional key from the request arguments. It sets f_is_active to 0 on
 * every record of that filetype under the parent, then creates the new record. The key is returned
 * as the only response value.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PublicInfoHandler_setSingleClassifireRecord extends PublicInfoHandler {
	
	@Override
	public boolean isAllowedForGuest() {
		return false;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req,	CustomDataset.RawResponse res) {
		Long parentId = req.getParentId();
		// Argument 0 is not read here; arg++ steps through positions 1, 2, 3 and 4 in the order
		// the getArg calls run.
		int arg = 1;
		String filetype = (String)req.getArg(arg++, "filetype", String.class, LongListRequest.MustHaveValueMarker);
		String name = (String)req.getArg(arg++, "name", String.class, LongListRequest.MustHaveValueMarker);
		String data = (String)req.getArg(arg++, "data", String.class, LongListRequest.MustHaveValueMarker);
		// The null default makes this argument optional; when it is absent a random UUID string
		// becomes the record key.
		String key = (String)req.getArg(arg++, "data", String.class, null);
		if (null == key)
			key = UUID.randomUUID().toString();
		
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		
		// deactivate existing records before creating the new single one
		List<Long> ids = gen.view(parentId, filetype, FTFile.f_id.getName()); 
		// Old records are only marked inactive, not removed, and this happens before createFile so
		// the new record is not caught by the update.
		for (Long id: ids){
			gen.updateFile(id, FTFile.f_is_active, 0);
		}
		gen.createFile(parentId, filetype
				, FTFile.f_name, name
				, FTFile.f_fkey, key
				, FTFile.f_data, data);
		
		// The key goes back to the caller because it may have been generated here rather than
		// supplied.
		res.res.setValues(Arrays.asList((Object)key));
	}

}

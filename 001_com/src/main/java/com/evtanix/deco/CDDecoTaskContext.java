/*
 * Custom dataset that turns a requested item into rows of file ids for the tasks above it.
 * populateRawResponse climbs from that item, taking the supertask if known and otherwise the
 * parent, while the collection type is issue or requirement and the item is unvisited.
 */
package com.evtanix.deco;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.HashSet;
import java.util.Set;

public class CDDecoTaskContext extends DBOCustomDataset {

	public static final FTF_FILETYPEREF f_file_id = new FTF_FILETYPEREF("file_id", FTFile.class);
	
	public CDDecoTaskContext() {
		
		// Gives project readers read access and shows file_id to everyone.
		acl().addAccess("item0", SrvApiConsts.Groups.ProjectReaders.id, Consts.AccessType.READ).end();
		addColumnForEveryone(f_file_id);
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,	CustomDataset.RawResponse res) {
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		
		Set<Long> allowedTypeIds = new HashSet<Long>();
		allowedTypeIds.add(meta.getFiletype(FTIssue.class).getId());
		allowedTypeIds.add(meta.getFiletype(FTRequirement.class).getId());

		Set<Long> processed = new HashSet<Long>();
		
		long curId = req.getParentId();
		boolean addToResult = true;
		// walk up through supertasks and parents while the item is an issue or requirement
		while(true) {
			Long superTaskId = null;
			
			Object [] fields = gen.queryFileFields(curId, FTFile.f_supertask_id, FTFile.f_name);
			// A null result or unknown name returns at once, so the fallback row below is skipped.
			if (null == fields || fields[1] instanceof VUnknown)
				return;
			
			if (!(fields[0] instanceof VUnknown))
				superTaskId = TFUtils.asLong(fields[0]);
			
			long newCurId = 0;
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(curId);
			if (null == pi)
				return;
			
			newCurId = null != superTaskId ? superTaskId : pi.getParentFileId();
			
			boolean disabledType = ! allowedTypeIds.contains(pi.getCollectionType());
			
			boolean cycling = processed.contains(curId);
			
			// The processed set ends the walk if the links lead back to a visited item.
			if (disabledType || cycling)
				break;
			
			processed.add(curId);
			
			if (addToResult) {
				
				res.res.addRow();
				res.res.setCell(-1, f_file_id, curId);
				
				addToResult = false;
			}
			
			// Only the start item and items reached through a supertask get rows; e.g. A with
			// supertask B, and B with parent C, gives rows A and B but not C.
			if (null != superTaskId)
				addToResult = true;
			
			curId = newCurId;
		}
		
		// Runs only after break; if no row was added, the item where the climb stopped is
		// returned.
		if (res.res.getRowsNumber() == 0) {
			res.res.addRow();
			res.res.setCell(-1, f_file_id, curId);
		}
	}


}

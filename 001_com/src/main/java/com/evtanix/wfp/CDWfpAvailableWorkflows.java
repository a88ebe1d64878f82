/*
 * Dataset that returns, as a single JSON string row, the workflow packages found under the parent
 * item. It lists package file ids through a ProgressiveList view and loads each from the workflow
 * package cache. Each is added through putRestrictedWFP, and the collection is serialized once at
 * the end. Everyone may read the result column and project readers may read the dataset.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFPWorkflows;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

public class CDWfpAvailableWorkflows extends DBOCustomDataset {
	public static class Table extends TableDef{};
	
	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	static {
		// Done once per class, so the result column is never writable through this dataset.
		f_result.setIsWriteDenied(true);
	}
	{
		addColumn(Table.class,f_result)
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.end();

		acl()
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
			.end();
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		WFPWorkflows wfps = new WFPWorkflows();

		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(req.getParentId());
		cvr.setTarget(ProgressiveList.class.getName());
		cvr.getColumns().add(TFile.id.getName());
		cvr.getArgs().add(FTWorkflowPackage.class.getName());
		LongListResponse lrr = gen.view(cvr);
		
		// Each id from the view is cast to Long; with no packages the response still holds one
		// JSON row for the empty collection.
		for(Object oId: lrr.getValues())
		{
			Long id = (Long)oId;
			wfps.putRestrictedWFP(wfpc.getWFPByFileId(id));
		}
		
		res.res.getValues().add(StringSerializer.Object2JSON(wfps));
	}


}

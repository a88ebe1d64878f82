/*
 * Dataset that stores an icon under a key in a workflow package's JSON data and answers with one
 * "OK" row. Everyone may read the result column, and project readers may read the dataset.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.intf.WFP;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

public class CDWfpAddIcon  extends DBOCustomDataset {

	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	{
		addColumn(f_result)
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.end();

		acl()
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
			.end();
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		// Both arguments are required, either by position 0 and 1 or by name, and a missing one
		// fails the assertion.
		String key = (String)req.getArg(0, "key", String.class, null);
		TFUtils.assertNotNull(key,  "key");
		String icon = (String)req.getArg(1, "icon", String.class, null);
		TFUtils.assertNotNull(icon,  "icon");
		
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		Object wfpObj = gen.getFileFields(req.getParentId(), FTWorkflowPackage.f_wf_data)[0];
		
		// Any value other than a CLOB is reported as no access to the package.
		TFUtils.assertTrue(wfpObj instanceof CLOBValue, "No access to workflow package id="+req.getParentId());
		
		WFP wfp = (WFP)StringSerializer.JSON2Object(((CLOBValue)wfpObj).getValue());
		
		// An existing icon under the same key is replaced. The whole package is then serialized
		// back into the same field.
		wfp.getIcons().put(key, icon);
		
		gen.updateFile(req.getParentId(), FTWorkflowPackage.f_wf_data, StringSerializer.Object2JSON(wfp));
		
		res.res.values().add("OK");
	}

}

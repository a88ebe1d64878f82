/*
 * Produces a localization template for the parent item's workflow package, in the locale given by
 * the optional language and country arguments. Only administrators may read the dataset.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPLocalizationHelper;
import com.evtanix.wfp.intf.WFP;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.Locale;

public class CDWfpGenerateLocalizationTemplate  extends DBOCustomDataset {
	public static class Table extends TableDef{};
	
	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	static {
		f_result.setIsWriteDenied(true);
	}
	{
		addColumn(Table.class, f_result)
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.end();

		acl()
			.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.ADMINISTRATORS.getKey()), Consts.AccessType.READ)
			.end();
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		
		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		
		WFP wfp = wfpc.getWFPByFileId(req.getParentId());
		
		// Missing arguments become empty strings, so args ["de"] give Locale("de", "") and no args
		// give the empty locale.
		String language = (req.getArgs().size()>0)?(String)req.getArgs().get(0):"";
		String country = (req.getArgs().size()>1)?(String)req.getArgs().get(1):"";

		String templ = WFPLocalizationHelper.generateWFPLocalizationTemplate(wfp, new Locale(language, country));
		
		res.res.getValues().add(templ);
	}

}

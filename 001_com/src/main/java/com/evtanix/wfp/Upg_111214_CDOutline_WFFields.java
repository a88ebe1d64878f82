/*
 * Adds four fields from other tables to the outline custom data source's table, then unloads the
 * outline filetype. The workflow id and status id come from the file-workflow table, and the bold
 * and order fields come from the my-issues entries table.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upg_111214_CDOutline_WFFields extends DataPreparationProcedure {
	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(CDOutline.class);
		// Every addField call below targets this one table id, which is found under the Table
		// inner class name.
		long tabId = ft.getTables().get(CDOutline.Table.class.getName()).getId();
		// Each field is owned by the root key and gets Everyone as its first group, with null
		// passed as the second.
		PrepareRoot.addField(tabId, TFileWorkflow.wf_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
		PrepareRoot.addField(tabId, TFileWorkflow.wf_status_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
		PrepareRoot.addField(tabId, TMyIssuesEntries.mie_bold, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
		PrepareRoot.addField(tabId, TMyIssuesEntries.mie_ord, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
		PrepareRoot.unloadFiletype(ft.getId());
	}
}

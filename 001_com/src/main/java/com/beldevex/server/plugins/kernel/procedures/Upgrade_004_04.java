/*
 * Moves an existing access entry on the CDOutline filetype from the WorkflowManagers group to the
 * WorkflowReaders group.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upgrade_004_04 extends DataPreparationProcedure {

	public Upgrade_004_04() {
		super(Upgrade_004_04.class.getName());
	}
	
	@Override
	public void run() throws Exception {		
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// Under ROOT, finds the FTIACL file whose principal is WorkflowManagers, resource is the
		// CDOutline filetype id, and access type is READ. It then rewrites only principal_id to
		// WorkflowReaders. The access type is matched by enum ordinal, so reordering
		// Consts.AccessType would change which entry is matched.
		gen.updateFile(
				Helper.getFileId(gen, Long.valueOf(SrvApiConsts.ReservedKeys.ROOT.getKey()), FTIACL.class, TIACL.principal_id, Long.valueOf(SrvApiConsts.Groups.WorkflowManagers.id), TIACL.resource_id, 
						Helper.getFiletypeId(CDOutline.class), TIACL.access_type, Integer.valueOf(Consts.AccessType.READ.ordinal())).longValue(),
				TIACL.principal_id, Long.valueOf(SrvApiConsts.Groups.WorkflowReaders.id));
	}
	
}

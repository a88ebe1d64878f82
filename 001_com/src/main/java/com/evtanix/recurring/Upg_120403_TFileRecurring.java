/*
 * Data-preparation step that creates a table-definition file named after the TFilePeriod class and
 * registers its three columns on it. Each column gets the root key plus the ProjectReaders and
 * WorkflowManagers groups.
 */
package com.evtanix.recurring;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;

public class Upg_120403_TFileRecurring extends DataPreparationProcedure {

	@Override
	public void run() throws Exception {
		// The id of the new table-definition file links the three field registrations below to
		// this table.
		long tabId = Helper.createFile(Helper.getFiletype(FTFile.class).getId(), FTFiletype.FTTableDef.class
				, new NamedVar(TFile.name.getName(),TFilePeriod.class.getName())
				);
		// Fields are registered one call each, so a column added to TFilePeriod needs its own
		// addField call here.
		PrepareRoot.addField(tabId, TFilePeriod.period , SrvApiConsts.ReservedKeys.ROOT.getKey()
				, SrvApiConsts.Groups.ProjectReaders
				, SrvApiConsts.Groups.WorkflowManagers
		);
		PrepareRoot.addField(tabId, TFilePeriod.period_timezone , SrvApiConsts.ReservedKeys.ROOT.getKey()
				, SrvApiConsts.Groups.ProjectReaders
				, SrvApiConsts.Groups.WorkflowManagers
		);
		PrepareRoot.addField(tabId, TFilePeriod.period_enabled , SrvApiConsts.ReservedKeys.ROOT.getKey()
				, SrvApiConsts.Groups.ProjectReaders
				, SrvApiConsts.Groups.WorkflowManagers
		);
	}

}

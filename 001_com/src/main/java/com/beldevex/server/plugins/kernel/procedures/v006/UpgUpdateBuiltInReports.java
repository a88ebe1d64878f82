package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.webclient.builtinreports.Report;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * Overwrites the description of every packaged built-in report file with that report's wiki text.
 */
public class UpgUpdateBuiltInReports extends DataPreparationProcedure {
	public UpgUpdateBuiltInReports() {
		super("Update built-in reports");
	}

	@Override
	public void run() throws Exception {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// Each file is addressed by the key of the report's id. The text is written whether or not
		// it differs from the stored one.
		for(Report report:Report.getPackageReports())
			gen.updateFile(report.getId().getKey(), TFile.descr, report.getWiki());
	}

}

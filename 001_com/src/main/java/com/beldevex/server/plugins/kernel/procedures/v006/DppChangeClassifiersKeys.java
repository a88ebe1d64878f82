/*
 * Rewrites the keys of existing files for five classifier filetypes so that each short key carries
 * its class name as a prefix. A key that already contains a dot is left alone, so running this
 * again changes nothing.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTAuthenticator;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.files.FTSysData;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.List;

public class DppChangeClassifiersKeys extends DataPreparationProcedure {
	public DppChangeClassifiersKeys() {
		super("Change Classifiers Keys");
	}
	void changeClassifier(Class cls){
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// Returns a flat list that alternates id and key for each file of the type, which is why
		// the loop steps by two.
		List res = gen.view(null, cls.getName(), TFile.id.getName(), TFileKey.key.getName());
		for(int i = 0; i < res.size(); i+=2){
			Long id = (Long)res.get(i);
			String key = (String)res.get(i+1);
			// A short key "open" under FTGroup becomes
			// "com.beldevex.server.plugins.kernel.files.FTGroup.keys.open"; any key holding a dot
			// is treated as already converted and skipped without an update.
			if(!key.contains("."))
				key = cls.getName() + ".keys." + key;
			else 
				continue;
			
			// Only converted keys are written back, one update per file.
			gen.updateFile(id.longValue(), TFileKey.key, key);
		}
	}
	@Override
	public void run() throws Exception {
		changeClassifier(FTIssueResult.class);
		changeClassifier(FTGroup.class);
		changeClassifier(FTSysData.class);
		changeClassifier(FTReport.class);
		changeClassifier(FTAuthenticator.class);
	}
	
}

/*
 * Builds the default workflow package, serializes it to JSON, and creates a workflow package file
 * under the root key. The file uses the reserved default package id, the package's name and key,
 * and the JSON as its package data.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.intf.WFP;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

/**
 * Creates default workflow file
 */
public class Upg_110829_DefaultWorkflow extends DataPreparationProcedure{
	
	public Upg_110829_DefaultWorkflow() {
		super("Default Workflow Creation");
	}
	@Override
	public void run() throws Exception {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class); 
		
		WFP def = new DefaultWFP().generateWFPDefault();
		String defStr = StringSerializer.Object2JSON(def);
		
		// TFile.id is given explicitly as the reserved WFP_DEFAULT key, so the file has a known id
		// that other code can refer to.
		gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTWorkflowPackage.class
				, TFile.id, SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey()
				, TFile.name, def.getName()
				, TFileKey.key, def.getKey()
				, FTWorkflowPackage.wf_data, defStr
			);
	}
}

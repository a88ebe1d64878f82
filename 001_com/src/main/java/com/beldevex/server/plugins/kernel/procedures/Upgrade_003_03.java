/*
 * Sets the Executor group file's name and key both to the group's name, then adds a write-denied
 * field modelled on ProgressiveList.f_lname to the ProgressiveList table under the root key.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upgrade_003_03 extends DataPreparationProcedure {
	public Upgrade_003_03() {
		super(Upgrade_003_03.class.getName());
	}

	@Override
	public void run() throws Exception {
        
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        // After the file id, the arguments alternate column and value, so TFile.name and
        // TFileKey.key both receive SrvApiConsts.Groups.Executor.name.
        gen.updateFile(SrvApiConsts.Groups.Executor.id, TFile.name, SrvApiConsts.Groups.Executor.name, TFileKey.key, SrvApiConsts.Groups.Executor.name );
        
        // The table is found by the nested Table class's full name, and the cast assumes that
        // entry is an ITable.
        long tabId = ((IFiletype.ITable)Helper.getFiletype(ProgressiveList.class).getTables().get(ProgressiveList.Table.class.getName()) ).getId();
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(ProgressiveList.f_lname.getFieldDef());
        // The new field takes f_lname's definition but is marked write-denied.
        f.setIsWriteDenied(true);
        // Everyone fills the first group slot and null leaves the second one empty.
        PrepareRoot.addField(tabId, f , SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null); 
	}
}

/*
 * Opens reports to everyone. ALLOW entries for READ by Everyone, stored under SYSTEM_DATA, are
 * created on the FTReport filetype and on four of its fields: id, parent_id, name and descr.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upgrade_003_01 extends DataPreparationProcedure {
	public Upgrade_003_01() {
		super(Upgrade_003_01.class.getName());
	}

	@Override
	public void run() throws Exception {
		IFiletype ft = Helper.getFiletype(FTReport.class);
		//allow EVERYONE to see reports
		Helper.createIACL(ReservedKeys.SYSTEM_DATA.getKey(), ft.getId(), Consts.AccessType.READ, 
			Groups.Everyone.id, Consts.GrantType.ALLOW);
		
		//allow EVERYONE to see fields of reports
		Helper.createIACL(ReservedKeys.SYSTEM_DATA.getKey(), ft.getField(TFile.id.getName()).getId(), Consts.AccessType.READ, 
			Groups.Everyone.id, Consts.GrantType.ALLOW);
		// Each field id is looked up on the report filetype itself by a TFile column name, so the
		// entries attach to the report's own field entries.
		Helper.createIACL(ReservedKeys.SYSTEM_DATA.getKey(), ft.getField(TFile.parent_id.getName()).getId(), Consts.AccessType.READ, 
			Groups.Everyone.id, Consts.GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.SYSTEM_DATA.getKey(), ft.getField(TFile.name.getName()).getId(), Consts.AccessType.READ, 
			Groups.Everyone.id, Consts.GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.SYSTEM_DATA.getKey(), ft.getField(TFile.descr.getName()).getId(), Consts.AccessType.READ, 
			Groups.Everyone.id, Consts.GrantType.ALLOW);
		
	}

}

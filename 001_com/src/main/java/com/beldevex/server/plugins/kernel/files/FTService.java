/*
 * Defines the service file type with a TService table holding two required small-integer columns.
 * New services default to auto_start 1 and running_status 0.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTService extends DBOFiletype {
	
	public FTService() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTService.class
				, null, null, 5124L);
		
		addColumn(TService.class, f_auto_start);
		addColumn(TService.class, f_running_status);
	}

	public static class TService extends TableDef{
		
	}
	
	static public final FTF_SMALLINT f_auto_start = new FTF_SMALLINT("auto_start", 1);
	static {
		f_auto_start.setDefaultValue(1);
		f_auto_start.setMustHaveValue(true);
	}
	static public final FTF_SMALLINT f_running_status = new FTF_SMALLINT("running_status", 0);
	static {
		f_running_status.setDefaultValue(0);
		f_running_status.setMustHaveValue(true);
	}
}

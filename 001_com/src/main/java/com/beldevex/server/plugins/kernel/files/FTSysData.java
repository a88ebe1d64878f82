/*
 * Defines the system-data file type, attached under the GROUND reserved key and registered with
 * the FILETYPE_SYSDATA key.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTSysData extends DBOFiletype {
	
	public FTSysData() {
		super(SrvApiConsts.ReservedKeys.GROUND.getKey(), FTSysData.class
				, null, null, 7172L
				, SrvApiConsts.ReservedKeys.FILETYPE_SYSDATA.getKey());
	}

}

/*
 * Sets up a filetype under the system-data reserved key by passing its own class and a fixed flag
 * value to the base filetype.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTFlatViewDef extends DBOFiletype
{
	public FTFlatViewDef(){
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTFlatViewDef.class, null, null, 0x1404L);
	}
}

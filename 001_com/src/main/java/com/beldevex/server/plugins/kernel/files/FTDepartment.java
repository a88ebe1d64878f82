/*
 * Defines the department filetype; its constructor grants only READ to project readers and adds no
 * columns, flags or other grants.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;

public class FTDepartment extends DBOFiletype {

	public FTDepartment() {
		acl().addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
				.end();
	}

}

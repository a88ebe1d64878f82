/*
 * Registers an inner-type filetype extending FTUser, stored in TUserProperty with a single long
 * file_id column, and readable by GRP_USERS.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class FTUserProperty extends DBOFiletype {

	public static class TUserProperty extends TableDef{}
	
	public final static FTF_LONG f_file_id=new FTF_LONG("file_id");
	
	public FTUserProperty() {
		// The filetype sits under the SYSTEM_DATA key as an INNER_TYPE extension of FTUser.
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTUserProperty.class, FTUser.class
				, IFiletype.ExtensionMode.INNER_TYPE, 0);
		addColumn(TUserProperty.class, f_file_id);
		
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_USERS.getKey()), Consts.AccessType.READ)		
		.end();
	}
}

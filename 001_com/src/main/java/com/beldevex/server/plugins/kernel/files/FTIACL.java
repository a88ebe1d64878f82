/*
 * Describes the IACL file type, a record granting or denying one access type on a resource to a
 * principal. The constructor registers the type under reserved keys and maps its four fields onto
 * the TIACL table.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * Descriptor of iServer IACL file. ACL table associated with folder and contains all accesses which are granted directly
 */
public class FTIACL extends DBOFiletype {
	
	/**
	 * Both reference fields point at records of the FTFile type.
	 */
	public static final FTF_FILETYPEREF f_resource_id = new FTF_FILETYPEREF("resource_id", FTFile.class.getName()); // container_id
	public static final FTF_FILETYPEREF f_principal_id = new FTF_FILETYPEREF("principal_id", FTFile.class.getName()); // clientContID
	public static final FTF_INT f_access_type= new FTF_INT("access_type"); // accessID
	public static final FTF_INT f_grant_type= new FTF_INT("grant_type"); // allow or deny access
	
	static  {
		// All four fields are marked as required, and this runs once at class load, so every
		// instance shares these settings.
		f_resource_id.setMustHaveValue(true);
		f_principal_id.setMustHaveValue(true);
		f_access_type.setMustHaveValue(true);
		f_grant_type.setMustHaveValue(true);
	}
	
	public FTIACL(){
		super(SrvApiConsts.ReservedKeys.GROUND.getKey(),
				FTIACL.class, null, null, 
				0,
				SrvApiConsts.ReservedKeys.FILETYPE_IACL.getKey()
				);
		// Each field is bound to a TIACL column.
		addColumn(TIACL.class, f_resource_id);
		addColumn(TIACL.class, f_principal_id);
		addColumn(TIACL.class, f_access_type);
		addColumn(TIACL.class, f_grant_type);
	}
}

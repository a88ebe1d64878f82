/*
 * Defines a filetype under the GROUND key, registered with the FILETYPE_EVERY_FILE_TYPE key, that
 * carries one integer column. Its constructor sets three access lists: one on that column, one on
 * the type itself, and one kept under the SYSTEM_PERMISSION key.
 */
package com.beldevex.server.plugins.kernel.files;

import static com.beldevex.server.srvapi.SrvApiConsts.Groups.Administrators;
import static com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys.ADMINISTRATORS;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.INSERT;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.READ;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.REDO_TREE;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ND;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.SET_ORDNO;
import static com.beldevex.server.srvapi.ac.Consts.AccessType.UPDATE;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.tables.TEveryField;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;

public class FTEveryFiletype extends DBOFiletype {
	
	/**
	 * Shared static field definition; the static block below makes 2 its default and requires a
	 * value, so rows without an explicit value fall back to 2.
	 */
	public static final FTF_INT f_every_field = new FTF_INT("every_field",2);
	
	static{
		f_every_field.setDefaultValue(2);
		f_every_field.setMustHaveValue(true);
	}

	public FTEveryFiletype() {
		super(ReservedKeys.GROUND.getKey(), FTEveryFiletype.class, null, null, 7680L, ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey());
		
		// The column's own access list grants READ on every_field to the ADMINISTRATORS group
		// only.
		addColumn(TEveryField.class, f_every_field).addAccess("item"+0, ADMINISTRATORS.getKey(), READ).end();

		this.acl()
			.addAccess("item0", ADMINISTRATORS.getKey(), READ)
			.end();
		
		// A second, named access list held under SYSTEM_PERMISSION lists INSERT, UPDATE,
		// REDO_TREE, SET_ND and SET_ORDNO for the Administrators group, while the default list
		// above holds only READ.
		this.acl(ReservedKeys.SYSTEM_PERMISSION.getKey(),"sysPermAcl")
			.addAccess("item"+0, Administrators, INSERT)
			.addAccess("item"+0, Administrators, UPDATE)
			.addAccess("item"+0, Administrators, REDO_TREE)
			.addAccess("item"+0, Administrators, SET_ND)
			.addAccess("item"+0, Administrators, SET_ORDNO)
			.end();
	}

}

/*
 * Declares the user membership dataset by handing the Membership base three things: the
 * user-membership file type key, the query class that lists members in order, and four column
 * names. It then registers the same four columns, in the same order, against its own table
 * definition. The static block marks every field write-denied before any instance is built.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.srvapi.SrvApiConsts;

public class UserMembership extends Membership {

	public static final FTF_LONG f_id = new FTF_LONG("id");
	public static final FTF_LONG f_parent_id = new FTF_LONG("parent_id");
	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 256);
	public static final FTF_LONG f_membership_id = new FTF_LONG("membership_id");
	public static class Table extends TableDef {}
	
	static
	{
		f_id.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_membership_id.setIsWriteDenied(true);
	}

	public UserMembership()
	{
		super(SrvApiConsts.ReservedKeys.FILETYPE_USER_MEMBERSHIP.getKey(),
				TUserMembership.PQGetUserMembersWithOrder.class,
				new String[]{
					f_id.getName(),
					f_parent_id.getName(),
					f_name.getName(),
					f_membership_id.getName()
			});
			addColumn(Table.class,f_id);
			addColumn(Table.class,f_parent_id);
			addColumn(Table.class,f_name);
			addColumn(Table.class,f_membership_id);			
	}
}

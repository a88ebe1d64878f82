/*
 * Membership dataset for the group-membership filetype. It hands the superclass the
 * group-membership filetype key, the ordered group-members query class and its four column names,
 * and it declares the same four columns here, all of which are read-only.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * Get List of Members of the group(transmitted through parent id)  
 */

public class GroupMembership extends Membership {
    
    public static class Table extends TableDef{}

    public static final FTF_LONG f_id = new FTF_LONG("id");
    public static final FTF_LONG f_parent_id = new FTF_LONG("parent_id");
    public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 256);
    public static final FTF_LONG f_membership_id = new FTF_LONG("membership_id");
    
    static {
        // These values come from the membership query, so writes to them are denied.
        f_id.setIsWriteDenied(true);
        f_parent_id.setIsWriteDenied(true);
        f_name.setIsWriteDenied(true);
        f_membership_id.setIsWriteDenied(true);
    }
    
    public GroupMembership() {
        // The name array order must match the columns the query class returns.
        super( SrvApiConsts.ReservedKeys.FILETYPE_GROUP_MEMBERSHIP.getKey(), 
                TGroupMembership.PQGetGroupMembersWithOrder.class,
                new String[] {f_id.getName(), f_parent_id.getName(), f_name.getName(), f_membership_id.getName()});
        addColumn(Table.class, f_id);
        addColumn(Table.class, f_parent_id);
        addColumn(Table.class, f_name);
        addColumn(Table.class, f_membership_id);
    }
    
}

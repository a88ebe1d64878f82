/*
 * Field description for a SQL Server connection: every field is shown, the location is labelled as
 * a server address defaulting to localhost on port 1433, and the database name defaults to pk.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class MsSqlInfo extends DBControlsInfo {

    public MsSqlInfo(InstallationProps props) {
        super(props);
    }

    @Override
    public String getFieldName(int field) {
        if(field == FIELD_LOCATION)
            return "Server Address"; //$NON-NLS-1$
        return super.getFieldName(field);
    }
    
    @Override
    public boolean hasField(int field){
        return true;
    }

    /**
     * Only location and database name differ from the base defaults; with no getFieldHint
     * override, every hint is null.
     */
    @Override
    public String getFieldDefaultValue(int field) {
        if (field == FIELD_LOCATION) {
            return "localhost:1433"; //$NON-NLS-1$
        } else if (field == FIELD_DB_NAME) {
            return "pk";
        }
        
        return super.getFieldDefaultValue(field);
    }
}

/*
 * Field description for a MySQL connection: every field is shown, the location is labelled as a
 * server address defaulting to localhost on port 3306, and the database name defaults to pk, with
 * a hint asking for an existing database rather than a new one.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class MySqlInfo extends DBControlsInfo {
	
	public MySqlInfo(InstallationProps props) {
		super(props);
	}
	
	@Override
	public boolean hasField(int field){
		return true;
	}
	
	@Override
	public String getFieldName(int field) {
		if(field == FIELD_LOCATION)
			return "Server Address"; //$NON-NLS-1$
		return super.getFieldName(field);
	}
	
	@Override
	public String getFieldHint(int field) {
		if(field == FIELD_DB_NAME) {
			return "Enter the existing database name.";
		}
		return super.getFieldHint(field);
	}

	@Override
	public String getFieldDefaultValue(int field) {
		if (field == FIELD_LOCATION) {
			return "localhost:3306"; //$NON-NLS-1$
		} else if (field == FIELD_DB_NAME) {
			return "pk";
		}
		
		return super.getFieldDefaultValue(field);
	}
}

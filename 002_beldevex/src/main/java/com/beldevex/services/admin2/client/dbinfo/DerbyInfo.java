/*
 * Field description for a networked Derby server: every field is shown, the location is labelled
 * as a server address defaulting to localhost on port 1527, and the database name defaults to pk,
 * with a hint saying that database will be created.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DerbyInfo extends DBControlsInfo {
	
	public DerbyInfo(InstallationProps props) {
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

	@Override
	public String getFieldHint(int field) {
		if(field == FIELD_DB_NAME) {
			return "Enter the name of database to be created.";
		}
		return super.getFieldHint(field);
	}

	@Override
	public String getFieldDefaultValue(int field) {
		if (field == FIELD_LOCATION) {
			return "localhost:1527"; //$NON-NLS-1$
		} else if (field == FIELD_DB_NAME) {
			return "pk";
		}
		
		// Pool limits and folders fall back to the base defaults.
		return super.getFieldDefaultValue(field);
	}
}

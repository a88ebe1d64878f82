/*
 * Field description for an embedded Derby database: user, password and database name are hidden,
 * and the location is a folder that defaults to a db subfolder of the installation data path.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DerbyEmbInfo extends DBControlsInfo {
	
	public DerbyEmbInfo(InstallationProps props) {
		super(props);
	}
	
	@Override
	public boolean hasField(int field){
		// Every other field, including location and the pool limits, is shown.
		if (field == FIELD_USER 
				|| field == FIELD_PASSWORD
				|| field == FIELD_DB_NAME)
			return false;
		return true;
	}
	
	@Override
	public String getFieldHint(int field) {
		if (field == FIELD_LOCATION)
			return "Folder where Project Kaiser should create Derby database. " +
					"Before creating new database ensure that folder doesn't exist."; 
		return super.getFieldHint(field);
	} 
	
	@Override
	public String getFieldDefaultValue(int field) {
		if(field == FIELD_LOCATION)
			return composeFolder("db");
		
		return super.getFieldDefaultValue(field);
	}
}

/*
 * Describes the embedded Derby form, which omits credentials and database name and stores its
 * database in a folder under the data path.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DerbyEmbInfo extends DBControlsInfo
{

	public DerbyEmbInfo(InstallationProps a_installProps)
	{
		super(a_installProps);
	}
	
	@Override
	public boolean hasField(int a_fieldID)
	{
		// Every field except user, password and database name is shown.
		return !(	( a_fieldID == FIELD_USER ) ||
					( a_fieldID == FIELD_PASSWORD ) ||
					( a_fieldID == FIELD_DB_NAME )		);
	}
	
	@Override
	public String getFieldHint(int a_fieldID)
	{
		switch (a_fieldID)
		{
		case FIELD_LOCATION:
			return "Folder where Project Kaiser should create Derby database. " +
					"Before creating new database ensure that folder doesn't exist.";
		}
		
		return super.getFieldHint(a_fieldID);
	}
	
	@Override
	public String getFieldDefaultValue(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
		{
			// The location defaults to a "db" folder under the data path, e.g. "/var/pk/db".
			return composeFolder("db");
		}
		
		return super.getFieldDefaultValue(a_fieldID);
	}
}

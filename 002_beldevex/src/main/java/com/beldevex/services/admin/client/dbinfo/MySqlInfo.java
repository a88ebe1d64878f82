/*
 * Describes the MySQL form, showing all fields with the location labelled as a server address, and
 * hinting that the database must already exist.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class MySqlInfo extends DBControlsInfo
{
	public MySqlInfo(InstallationProps a_installProps)
	{
		super(a_installProps);
	}
	public boolean hasField(int a_fieldID)
	{
		return true;
	}
	
	public String getFieldName(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
			return "Server Address";
		
		return super.getFieldName(a_fieldID);
	}
	
	public String getFieldHint(int a_fieldID)
	{
		if ( a_fieldID == FIELD_DB_NAME )
			return "Enter the existing database name.";
		
		return super.getFieldHint(a_fieldID);
	}
	
	/**
	 * Location defaults to localhost port 3306 and database name to "pk"; others use the base
	 * defaults.
	 */
	public String getFieldDefaultValue(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
		{
			return "localhost:3306";
		}
		else if ( a_fieldID == FIELD_DB_NAME )
		{
			return "pk";
		}
		
		return super.getFieldDefaultValue(a_fieldID);
	}

}

/*
 * Describes the networked Derby form: all fields shown, the location labelled as a server address
 * and defaulting to localhost port 1527.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DerbyInfo extends DBControlsInfo
{
	public DerbyInfo(InstallationProps a_installProps)
	{
		super(a_installProps);
	}
	
	/**
	 * All fields are shown, including FIELD_APP_DATA, which has no label.
	 */
	public boolean hasField(int a_fieldID)
	{
		return true;
		
	}
	
	@Override
	public String getFieldName(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
			return "Server Address";
		return super.getFieldName(a_fieldID);
	}
	
	@Override
	public String getFieldHint(int a_fieldID)
	{
		if ( a_fieldID == FIELD_DB_NAME )
			return "Enter the name of database to be created.";
		
		return super.getFieldHint(a_fieldID);
	}
	
	@Override
	public String getFieldDefaultValue(int a_fieldID)
	{
		// Location and database name get Derby defaults; other fields use the base defaults.
		if ( a_fieldID == FIELD_LOCATION )
		{
			return "localhost:1527";
		}
		else if ( a_fieldID == FIELD_DB_NAME )
		{
			return "pk";
		}
		
		return super.getFieldDefaultValue(a_fieldID);
	}
}

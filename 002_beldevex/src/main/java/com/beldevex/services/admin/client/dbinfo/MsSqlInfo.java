/*
 * Describes the MS SQL form, showing all fields, labelling the location as a server address and
 * defaulting it to localhost port 1433.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class MsSqlInfo extends DBControlsInfo
{
	public MsSqlInfo(InstallationProps a_installProps)
	{
		super(a_installProps);
	}
	
	public String getFieldName(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
			return "Server Address";
		
		return super.getFieldName(a_fieldID);
	}
	
	public boolean hasField(int a_fieldID)
	{
		return true;
	}
	
	/**
	 * Database name defaults to "pk"; unlisted fields fall back to the base defaults.
	 */
	public String getFieldDefaultValue(int a_fieldID)
	{
		if ( a_fieldID == FIELD_LOCATION )
		{
			return "localhost:1433";
		}
		else if ( a_fieldID == FIELD_DB_NAME )
		{
			return "pk";
		}
		
		return super.getFieldDefaultValue(a_fieldID);
	}
}

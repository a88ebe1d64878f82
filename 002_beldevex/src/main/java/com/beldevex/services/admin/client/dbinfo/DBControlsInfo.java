/*
 * Describes the fields of a database connection form for one database type: whether each field is
 * shown, its label, its default value and its hint. Fields are identified by the FIELD_ constants,
 * and subclasses override the per-field methods, falling back to these base answers. Folder
 * defaults are built under the installation's default data path.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DBControlsInfo 
{
	public static final int FIELD_LOCATION = 1;
	public static final int FIELD_MAX_ACTIVE = 2;
	public static final int FIELD_MAX_IDLE = 3;
	public static final int FIELD_MAX_WAIT = 4;
	public static final int FIELD_USER = 5;
	public static final int FIELD_PASSWORD = 6;
	public static final int FIELD_FOLDER_IDX = 7;
	public static final int FIELD_FOLDER_OLAP = 8;
	public static final int FIELD_FOLDER_BLOB = 9;
	public static final int FIELD_DB_NAME = 10;
	public static final int FIELD_APP_DATA = 11;
	public static final int FIELD_CONN_STRING = 12;
	protected InstallationProps m_installProps;
	public DBControlsInfo(InstallationProps a_installProps)
	{
		m_installProps = a_installProps;
	}
	/**
	 * The base class shows no field; each subclass decides which fields its form contains.
	 */
	public boolean hasField(int a_fieldID)
	{
		return false;

	}
	
	/**
	 * FIELD_APP_DATA and unknown IDs have no label and return null.
	 */
	public String getFieldName(int a_fieldID)
	{
		switch (a_fieldID)
		{
		case FIELD_LOCATION:
			return "Location:";
		case FIELD_MAX_ACTIVE:
			return "Max. Active:";
		case FIELD_MAX_IDLE:
			return "Max. Idle:";
		case FIELD_MAX_WAIT:
			return "Max. Wait:";
		case FIELD_USER:
			return "User:";
		case FIELD_PASSWORD:
			return "Password:";
		case FIELD_FOLDER_IDX:
			return "Index Folder:";
		case FIELD_FOLDER_OLAP:
			return "OLAP Folder:";
		case FIELD_FOLDER_BLOB:
			return "BLOB Folder:";
		case FIELD_DB_NAME:
			return "Database Name:";	
		case FIELD_CONN_STRING:
			return "Connection String:";	
		}
		return null;

	}
	
	/**
	 * With limit -1, split yields more than one piece only if the path contains a backslash, so
	 * "C:\pk" picks '\\' and "/var/pk" picks '/'.
	 */
	private char getSeparator(String path)
	{
		if ( path.split("\\\\", -1).length > 1 )
		{
			return '\\';
		}
		else
		{
			return '/';
		}
		
	}
	
	/**
	 * Gives pool defaults (active 20, idle 10, wait -1) and folder defaults under the data path;
	 * any other field defaults to an empty string.
	 */
	public String getFieldDefaultValue(int a_fieldID)
	{
		if ( a_fieldID == FIELD_APP_DATA )
		{
			return m_installProps.getDefaultDataPath().trim();
		}
		else if ( a_fieldID == FIELD_FOLDER_IDX )
		{
			return composeFolder("idx");
		}
		else if ( a_fieldID == FIELD_FOLDER_OLAP )
		{
			return composeFolder("olap");
		}
		else if ( a_fieldID == FIELD_FOLDER_BLOB )
		{
			return composeFolder("blob");
		}
		else if ( a_fieldID == FIELD_MAX_ACTIVE )
		{
			return "20";
		}
		else if ( a_fieldID == FIELD_MAX_IDLE )
		{
			return "10";
		}
		else if ( a_fieldID == FIELD_MAX_WAIT )
		{
			return "-1";
		}
		else
			return "";
	}
	
	/**
	 * Appends a sub-folder using the path's own separator, adding one only if the path lacks a
	 * trailing one: "/var/pk" plus "idx" gives "/var/pk/idx", as does "/var/pk/". A blank data
	 * path is returned unchanged, without the folder name.
	 */
	protected String composeFolder(String a_folderName)
	{
		String basePath = m_installProps.getDefaultDataPath().trim();
		if ( ! "".equals(basePath) )
		{
			char separator = getSeparator(basePath);
			if ( basePath.charAt(basePath.length()-1) != separator )
			{
				basePath += separator;
			}
			basePath += a_folderName;
		}
		
		return basePath;
	}
	
	/**
	 * Null means the field has no hint; subclasses supply hints for specific fields.
	 */
	public String getFieldHint(int a_fieldID)
	{
		return null;
	}

}

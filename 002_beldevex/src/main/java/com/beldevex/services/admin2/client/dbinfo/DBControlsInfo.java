/*
 * Describes, for each database type, which connection fields a setup form shows and with what
 * label, hint and default value. Subclasses override hasField, getFieldName, getFieldHint and
 * getFieldDefaultValue and fall back to these base answers. Folder defaults are built from the
 * installation's default data path by composeFolder, which appends a subfolder using the same
 * separator style the path already uses.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DBControlsInfo {
	/**
	 * Field identifiers passed to every lookup method; FIELD_APP_DATA has a default value but no
	 * label in getFieldName.
	 */
	public static final int FIELD_LOCATION = 1;
	public static final int FIELD_MAX_ACTIVE = 2;
	public static final int FIELD_MAX_IDLE = 3;
	public static final int FIELD_MAX_WAIT = 4;
	public static final int FIELD_USER  = 5;
	public static final int FIELD_PASSWORD = 6;
	public static final int FIELD_FOLDER_IDX = 7;
	public static final int FIELD_FOLDER_OLAP = 8;
	public static final int FIELD_FOLDER_BLOB = 9;
	public static final int FIELD_DB_NAME = 10;
	public static final int FIELD_APP_DATA = 11;
	public static final int FIELD_CONN_STRING = 12;
	
	protected InstallationProps m_installProps;
	
	public DBControlsInfo(InstallationProps props){
		m_installProps = props;
	}
	
	/**
	 * The base answer hides every field, so each subclass decides which fields it shows.
	 */
	public boolean hasField(int field){
		return false;
	}

	/**
	 * Returns null for FIELD_APP_DATA and for any unknown id.
	 */
	public String getFieldName(int field) {
		switch(field){
		case FIELD_LOCATION:
			return "Location:"; //$NON-NLS-1$
		case FIELD_MAX_ACTIVE:
			return "Max. Active:"; //$NON-NLS-1$
		case FIELD_MAX_IDLE:
			return "Max. Idle:"; //$NON-NLS-1$
		case FIELD_MAX_WAIT:
			return "Max. Wait:"; //$NON-NLS-1$
		case FIELD_USER:
			return "User:"; //$NON-NLS-1$
		case FIELD_PASSWORD:
			return "Password:"; //$NON-NLS-1$
		case FIELD_FOLDER_IDX:
			return "Index Folder:"; //$NON-NLS-1$
		case FIELD_FOLDER_OLAP:
			return "OLAP Folder:"; //$NON-NLS-1$
		case FIELD_FOLDER_BLOB:
			return "BLOB Folder:"; //$NON-NLS-1$
		case FIELD_DB_NAME:
			return "Database Name:";
		case FIELD_CONN_STRING:
			return "Connection String:";
		}
		return null;
	}
	
	private char getSeparator(String path){
		// The -1 limit keeps trailing empty parts, so a path such as abc\ still splits into two
		// parts and counts as containing a backslash.
		String[] subStrings = path.split("\\\\", -1);
		// Two or more parts mean the path holds at least one backslash, which selects the first
		// separator; otherwise the second one is used.
		if (subStrings.length > 1){
			return 92;
		} else {
			return (char) 47;
		}
	}

	public String getFieldDefaultValue(int field) {
		if (field == FIELD_APP_DATA) {
			return m_installProps.getDefaultDataPath().trim();
		} else if (field == FIELD_FOLDER_IDX) {
			return composeFolder("idx"); //$NON-NLS-1$
		} else if (field == FIELD_FOLDER_OLAP) {
			return composeFolder("olap"); //$NON-NLS-1$
		} else if (field == FIELD_FOLDER_BLOB) {
			return composeFolder("blob"); //$NON-NLS-1$
		} else if (field == FIELD_MAX_ACTIVE) {
			return "20"; //$NON-NLS-1$
		} else if (field == FIELD_MAX_IDLE) {
			return "10"; //$NON-NLS-1$
		} else if (field == FIELD_MAX_WAIT) {
			return "-1"; //$NON-NLS-1$
		} else {
			// Location, user, password, database name and connection string default to empty
			// unless a subclass overrides them.
			return ""; //$NON-NLS-1$
		}
	}
	
	protected String composeFolder(String folderName){
		String rootPath = m_installProps.getDefaultDataPath().trim();
		// An empty root is returned unchanged, so a bare subfolder name is never produced.
		if (!"".equals(rootPath)) {
			char separator = getSeparator(rootPath);
			// A separator is added only when the path does not already end with one, e.g. C:\data
			// gives C:\data\idx while /opt/pk/ gives /opt/pk/idx.
			if (!(rootPath.charAt(rootPath.length() - 1) == separator))
				rootPath += separator;
			rootPath += folderName;
		}
		return rootPath;
	}

	/**
	 * No hint by default; subclasses return text for selected fields.
	 */
	public String getFieldHint(int field) {
		return null;
	} 
}

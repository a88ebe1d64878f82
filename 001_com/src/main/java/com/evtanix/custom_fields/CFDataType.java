/*
 * Named data kinds for custom fields, ranging from integers and text to members, links and time
 * values.
 */
package com.evtanix.custom_fields;

public enum CFDataType {
	INTEGER,
	STRING,
	TEXT,
	BOOLEAN,
	
	TEAM_MEMBER,
	FILE_LINK,
	
	DATA,
	TIME,
	DATATIME,
	
}

/*
 * Maps a database type constant to the matching field-description subclass, each built around the
 * same installation properties.
 */
package com.beldevex.services.admin2.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DBControlsInfoFactory {
	public final static int TYPE_MYSQL = 0;
	public final static int TYPE_DERBY = 1;
	public final static int TYPE_DERBY_EMBEDDED = 2;
    public final static int TYPE_MS_SQL = 3;
	
	public static DBControlsInfo getDBControlsInfo(int dbType, InstallationProps m_installProps){
		DBControlsInfo info = null;
		switch(dbType){
		case TYPE_MYSQL:
			info = new MySqlInfo(m_installProps);
			break;
		case TYPE_DERBY:
			info = new DerbyInfo(m_installProps);
			break;
		case TYPE_DERBY_EMBEDDED:
			info = new DerbyEmbInfo(m_installProps);
			break;
        case TYPE_MS_SQL:
            info = new MsSqlInfo(m_installProps);
            break;
		}
		// Stays null for any type outside the four constants, so callers must check the result.
		return info;
	}
}

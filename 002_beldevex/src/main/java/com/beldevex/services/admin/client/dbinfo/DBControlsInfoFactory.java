/*
 * Maps a database type code to the DBControlsInfo subclass that describes its connection form.
 */
package com.beldevex.services.admin.client.dbinfo;

import com.beldevex.services.admservlet.intf.InstallationProps;

public class DBControlsInfoFactory
{
	public static final int TYPE_MYSQL = 0;
	public static final int TYPE_DERBY = 1;
	public static final int TYPE_DERBY_EMBEDDED = 2;
	public static final int TYPE_MS_SQL = 3;
	/**
	 * Returns null for any code other than the four TYPE_ constants, so callers must check the
	 * result.
	 */
	public static DBControlsInfo getDBControlsInfo(int a_type, InstallationProps a_installProps)
	{
		switch (a_type)
		{
		case TYPE_MYSQL:
			return new MySqlInfo(a_installProps);
		case TYPE_DERBY:
			return new DerbyInfo(a_installProps);
		case TYPE_DERBY_EMBEDDED:
			return new DerbyEmbInfo(a_installProps);
		case TYPE_MS_SQL:
			return new MsSqlInfo(a_installProps);
		}
		return null;
	}
}

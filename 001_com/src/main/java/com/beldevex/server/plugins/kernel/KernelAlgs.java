/*
 * Creates a server transaction over the given JDBC connection, paired with the prepared-SQL getter
 * from SrvApiAlgs.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiAlgs;

import java.sql.Connection;

public class KernelAlgs {
	
	
	
	public static ISrvSmartTran newSrvSmartTran(Connection con){
		return new SrvSmartTran(con, SrvApiAlgs.getIPrepSqlGetter());
	}
}

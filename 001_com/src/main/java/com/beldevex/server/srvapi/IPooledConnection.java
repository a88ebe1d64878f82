package com.beldevex.server.srvapi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection pool of the server's database.
 */
public interface IPooledConnection {
	Connection getPooledConnection() throws SQLException;

	void returnConnection(Connection con);
}

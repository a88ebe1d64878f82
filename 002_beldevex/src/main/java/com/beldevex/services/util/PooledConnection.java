/*
 * A DBCP BasicDataSource exposed through IPooledConnection. Connections are borrowed with
 * getPooledConnection and handed back with returnConnection, whose close returns a DBCP pooled
 * connection to the pool. A SQLException on either side becomes a RuntimeException carrying the
 * original message and cause.
 */
package com.beldevex.services.util;

import com.beldevex.server.srvapi.IPooledConnection;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

public class PooledConnection extends BasicDataSource implements IPooledConnection
{

  public void returnConnection(Connection conn)
  {
    try
    {
      conn.close();
    }
    catch (SQLException ex)
    {
      throw new RuntimeException("Error returning pooled connection\n"+ex.getMessage(), ex);
    }
  }

  public Connection getPooledConnection() throws SQLException 
  {
    try
    {
      return super.getConnection();
    }
    catch (SQLException ex)
    {
      throw new RuntimeException("Error getting pooled connection.\n"+ex.getMessage(), ex);
    }
  }

}

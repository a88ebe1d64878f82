/*
 * Describes a connection pool the application builds itself: JDBC driver class, connection string,
 * credentials, pool sizing and a location string, plus the folder and upgrade data inherited from
 * PoolConfiguration. The setters for driver, connection string, user and password store null as an
 * empty string, which lets isEmpty call length() without a null check. The configuration counts as
 * empty when either the connection string or the driver is missing.
 */
package com.beldevex.cfg.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class OwnPoolConfiguration extends PoolConfiguration implements IsSerializable {

	private String m_driver = "";
	private String m_connectionString = "";
	/**
	 * Pool sizing values default to 0 and are stored as given, with no range checks.
	 */
	private int m_maxActive;
	private int m_minIdle;
	private int m_maxWait;
	private String m_user = "";
	private String m_password = "";
	private String m_location = "";

	/**
	 * Driver class names offered as known choices; they are plain strings and are not loaded here.
	 */
	public static final String DRIVER_DERBY_EMB = "org.apache.derby.jdbc.EmbeddedDriver";
	public static final String DRIVER_DERBY     = "org.apache.derby.jdbc.ClientDriver";
	public static final String DRIVER_MSSQL     = "net.sourceforge.jtds.jdbc.Driver";
	public static final String DRIVER_MYSQL     = "com.mysql.jdbc.Driver";
	public static final String DRIVER_H2        = "org.h2.Driver";

	public String getConnectionString() {
		return m_connectionString;
	}

	public void setConnectionString(String connectionString) {
		m_connectionString = connectionString;
		if (m_connectionString == null) m_connectionString = "";
	}

	public String getDriver() {
		return m_driver;
	}

	public void setDriver(String driver) {
		m_driver = driver;
		if (m_driver == null) m_driver = "";
	}

	public int getMaxActive() {
		return m_maxActive;
	}

	public void setMaxActive(int maxActive) {
		m_maxActive = maxActive;
	}

	public int getMaxWait() {
		return m_maxWait;
	}

	public void setMaxWait(int maxWait) {
		m_maxWait = maxWait;
	}

	public int getMinIdle() {
		return m_minIdle;
	}

	public void setMinIdle(int minIdle) {
		m_minIdle = minIdle;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
		if (m_password == null) m_password = "";
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(String user) {
		m_user = user;
		if (m_user == null) m_user = "";
	}

	@Override
	public boolean isEmpty() {
		return m_connectionString.length() == 0 || m_driver.length() == 0;
	}

	public String getLocation() {
		return m_location;
	}

	public void setLocation(String location) {
		m_location = location;
	}
}

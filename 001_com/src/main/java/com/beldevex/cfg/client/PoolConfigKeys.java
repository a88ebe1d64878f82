/*
 * Relative path of the pool configuration file inside the web application.
 */
package com.beldevex.cfg.client;

public class PoolConfigKeys {
	public static final String DBCONF_FILE = "WEB-INF/conf/pool.conf";
}

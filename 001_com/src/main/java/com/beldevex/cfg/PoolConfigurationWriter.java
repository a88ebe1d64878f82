/*
 * Writes a pool configuration to a properties file in the key layout that PoolConfigurationReader
 * reads back, with type "external" or "own".
 */
package com.beldevex.cfg;

import com.beldevex.cfg.client.ExternalPoolConfiguration;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.cfg.client.PoolConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PoolConfigurationWriter {

	/**
	 * Properties.put throws NullPointerException on a null value, so all three folders and, per
	 * type, every string field must be set. This is checked before the file is opened, which
	 * leaves any existing file untouched.
	 */
	public static void write(String xmlFile, PoolConfiguration conf) throws IOException {
		Properties props = new Properties();
		props.put("indexFolder", conf.getIndexFolder());
		props.put("olapFolder", conf.getOlapFolder());
		props.put("blobFolder", conf.getBlobFolder());
		if(conf instanceof ExternalPoolConfiguration){
			props.put("type", "external");
			props.put("pool", ((ExternalPoolConfiguration)conf).getPool());
		}else if(conf instanceof OwnPoolConfiguration){
			props.put("type", "own");
			props.put("connectionString", ((OwnPoolConfiguration)conf).getConnectionString());
			props.put("driver", ((OwnPoolConfiguration)conf).getDriver());
			props.put("user", ((OwnPoolConfiguration)conf).getUser());
			props.put("password", ((OwnPoolConfiguration)conf).getPassword());
			// Numeric limits are written as decimal text, e.g. 20 becomes "20", which the reader
			// parses back with Integer.parseInt.
			props.put("maxActive", String.valueOf(((OwnPoolConfiguration)conf).getMaxActive()));
			props.put("maxWait", String.valueOf(((OwnPoolConfiguration)conf).getMaxWait()));
			props.put("minIdle", String.valueOf(((OwnPoolConfiguration)conf).getMinIdle()));
		}else{
			// Any other subclass is rejected before anything is written.
			throw new RuntimeException("Unknown pool configuration type: " + conf.getClass().getName());
		}

		// Overwrites any existing file.
		FileOutputStream fs = new FileOutputStream(xmlFile);
		try{
			props.store(fs, "Pool configuration");
		}finally{
			fs.close();
		}
	}

}

/*
 * Builds a pool configuration from a Java properties file, choosing the concrete type from its
 * "type" key.
 */
package com.beldevex.cfg;

import com.beldevex.cfg.client.ExternalPoolConfiguration;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.cfg.client.PoolConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PoolConfigurationReader {

	/**
	 * Returns null when the file does not exist or has no type key; other I/O errors propagate to
	 * the caller.
	 */
	public static PoolConfiguration read(String xmlFile) throws IOException{
		Properties props = new Properties();
		try {
			FileInputStream fs = new FileInputStream(xmlFile);
			try{
				props.load(fs);
			}finally{
				fs.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		}
		String type = props.getProperty("type", null);
		if(type != null){
			// The type match ignores case, so "OWN" and "Own" also select this branch.
			if("own".equalsIgnoreCase(type)){
				OwnPoolConfiguration conf = new OwnPoolConfiguration();
				conf.setConnectionString(props.getProperty("connectionString", null));
				conf.setDriver(props.getProperty("driver", null));
				// maxActive, maxWait and minIdle are required: a missing or non-numeric value
				// makes Integer.parseInt throw NumberFormatException. Other keys may be absent and
				// become null.
				conf.setMaxActive(Integer.parseInt(props.getProperty("maxActive", null)));
				conf.setMaxWait(Integer.parseInt(props.getProperty("maxWait", null)));
				conf.setMinIdle(Integer.parseInt(props.getProperty("minIdle", null)));
				conf.setUser(props.getProperty("user", null));
				conf.setPassword(props.getProperty("password", null));
				conf.setIndexFolder(props.getProperty("indexFolder", null));
				conf.setOlapFolder(props.getProperty("olapFolder", null));
				conf.setBlobFolder(props.getProperty("blobFolder", null));
				return conf;
			}else if("external".equalsIgnoreCase(type)){
				ExternalPoolConfiguration conf = new ExternalPoolConfiguration();
				conf.setPool(props.getProperty("pool", null));
				conf.setIndexFolder(props.getProperty("indexFolder", null));
				conf.setOlapFolder(props.getProperty("olapFolder", null));
				conf.setBlobFolder(props.getProperty("blobFolder", null));
				return conf;
			}else{
				// Any type other than own or external stops the read with an unchecked exception
				// naming the file and the value.
				throw new RuntimeException(xmlFile + " contains unknown pool type: " + type + ". Available values are 'own' and 'external'");
			}
		}else{
			return null;
		}
	}
}

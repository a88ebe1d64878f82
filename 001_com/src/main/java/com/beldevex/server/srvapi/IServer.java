package com.beldevex.server.srvapi;

import com.beldevex.server.srvapi.license.ILicenseInfo;

import java.io.InputStream;

/**
 * Server's interface
 *
 */
public interface IServer extends IBasicServer{
	/**
	 * Loads server license
	 * @param license input stream of signed license
	 */
	void loadLicense(InputStream license);
	
	/**
	 * Provides current server information
	 * @return license information
	 */
	ILicenseInfo getLicenseInfo();
	
}

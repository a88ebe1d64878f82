/*
 * Looks up a service by id and starts or stops a service together with its subservices.
 */
package com.beldevex.server.srvapi.services;

import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.srvapi.filesystem.EFiles;

public interface IServices {
	IService getService(long service_id) throws EFiles.EFileNotFound;

	void startStopWithSubservices(long service_id, boolean start);
}

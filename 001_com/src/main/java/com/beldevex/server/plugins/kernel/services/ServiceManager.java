package com.beldevex.server.plugins.kernel.services;

/**
 * @deprecated for compatibility use EP_ServiceManager
 */
@Deprecated 
public class ServiceManager extends EP_ServiceManager {
	/**
	 * Passes the queue id straight to EP_ServiceManager.
	 */
	public ServiceManager(long queueId) {
		super(queueId);
	}
}

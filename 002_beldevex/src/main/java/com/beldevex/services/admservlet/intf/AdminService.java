/*
 * Declares the GWT RPC contract for the administration servlet: reading installation properties
 * and the current pool configuration; creating, updating, backing up and restoring the database;
 * and saving notification settings and admin information. Every method that takes a session id can
 * fail with AuthException, database operations can also report ServerBusyException, and checkBusy
 * lets a client poll for that busy state.
 */
package com.beldevex.services.admservlet.intf;

import com.google.gwt.user.client.rpc.RemoteService;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.cfg.client.EvtaNixSettings;

public interface AdminService extends RemoteService {
	InstallationProps getInstallationProps(String sessionId) throws AuthException, ServerBusyException;
	/**
	 * Unlike getInstallationProps, takes no session id and declares no AuthException.
	 */
	InstallationProps getInstallationPropsNew() throws ServerBusyException;
	PoolConfiguration queryDBConfiguration(String sessionId) throws AuthException, ServerBusyException, QueryDbException;
	void createDatabase(String sessionId, PoolConfiguration pc) throws AuthException, ServerBusyException, PoolConfigurationException ;
	void createDatabase2(String sessionId, PoolConfiguration pc, String restoreFromFilename) throws AuthException, ServerBusyException, PoolConfigurationException ;
	void updateDatabase(String sessionId) throws AuthException, ServerBusyException;
	
	
	void saveNotificationsSettings(String sessionId, EvtaNixSettings settings) throws AuthException;
	EvtaNixSettings loadNotificationsSettings(String sessionId) throws AuthException;
	void saveAdminInformation(AdminInformation info) throws AdminServiceException;
	
	
	
	void backupDatabase(String sessionId,String fileName) throws AuthException, ServerBusyException;
	void restoreDatabase(String sessionId,String fileName) throws AuthException, ServerBusyException;
	void checkBusy() throws ServerBusyException, QueryDbException;
	
}

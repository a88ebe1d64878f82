/*
 * Asynchronous client-side counterpart of AdminService, paired with it by name as GWT requires.
 * Each method has the same parameters followed by an AsyncCallback typed with the synchronous
 * return type, or Void for void methods. Results and declared exceptions arrive through the
 * callback instead of being returned or thrown.
 */
package com.beldevex.services.admservlet.intf;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.cfg.client.EvtaNixSettings;

public interface AdminServiceAsync {
	void getInstallationProps(String sessionId, AsyncCallback<InstallationProps> callback);
	void getInstallationPropsNew(AsyncCallback<InstallationProps> callback);
	void queryDBConfiguration(String sessionId, AsyncCallback<PoolConfiguration> callback);
	void createDatabase(String sessionId, PoolConfiguration pc, AsyncCallback<Void> callback);
	void createDatabase2(String sessionId, PoolConfiguration pc, String restoreFromFile, AsyncCallback<Void> callback);
	void updateDatabase(String sessionId, AsyncCallback<Void> callback);

	void saveNotificationsSettings(String sessionId, EvtaNixSettings settings, AsyncCallback<Void> callback);
	void loadNotificationsSettings(String sessionId, AsyncCallback<EvtaNixSettings> callback);
	void saveAdminInformation(AdminInformation info, AsyncCallback<Void> callback);
	
	
	void backupDatabase(String sessionId,String fileName, AsyncCallback<Void> callback);
	void restoreDatabase(String sessionId,String fileName, AsyncCallback<Void> callback);
	/**
	 * A busy or query failure reaches the callback's onFailure rather than being thrown here.
	 */
	void checkBusy(AsyncCallback<Void> callback);

}

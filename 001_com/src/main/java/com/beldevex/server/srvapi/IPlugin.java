package com.beldevex.server.srvapi;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.utils.ApiStack;

/**
 * Server plugin contract. BasicServer calls the methods in this order: doExtensionPointsRegistration,
 * doRegistration, doRegistration(ISORegistration), prepareApi, then init; pushApi/popApi on every
 * enterMode/leaveMode; finit on shutdown.
 */
public interface IPlugin {

	String getVersion();

	/**
	 * Names of the plugins this plugin needs to be registered before it.
	 */
	String[] getDependencies();

	String getPluginName();

	String getProviderName();

	void doExtensionPointsRegistration();

	void doRegistration();

	void doRegistration(ISORegistration registration) throws TableDef.EDBObjectException;

	void prepareApi();

	void pushApi(IBasicServer.Mode mode, ApiStack apiStack);

	void popApi(IBasicServer.Mode mode, ApiStack apiStack);

	void finitApi();

	void init();

	void finit();
}

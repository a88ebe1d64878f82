package com.beldevex.extensions;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.ISORegistration;
import com.beldevex.utils.ApiStack;

/**
 * Base of plug-ins. Gives every {@link IPlugin} method a default that does nothing, so a plug-in
 * overrides only its registration methods, and puts extension points and extensions into the root
 * extension point the server hands over with {@link #setRootExtensionPoint(IPKRootExtensionPoint)}.
 */
public abstract class PKPlugin implements IPlugin {

	private IPKRootExtensionPoint m_root;

	public PKPlugin() {
	}

	public void setRootExtensionPoint(IPKRootExtensionPoint root) {
		m_root = root;
	}

	public IPKRootExtensionPoint getRootExtensionPoint() {
		if(null == m_root)
			throw new IllegalStateException("Plugin " + getClass().getName() + " is not added to a server");
		return m_root;
	}

	/**
	 * Registers an extension point at the root.
	 */
	public void putExtensionPoint(IPKExtensionPoint ep) {
		getRootExtensionPoint().putExtensionPoint(ep);
	}

	/**
	 * Registers the class as extension of the point, under its class name.
	 */
	@SuppressWarnings("rawtypes")
	public void putExtension(Class epClass, Class extClass) {
		putExtension(epClass, extClass.getName(), extClass);
	}

	/**
	 * Registers the instance (or class to instantiate) as extension of the point under the id.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void putExtension(Class epClass, String id, Object instance) {
		IPKExtensionPoint ep = getRootExtensionPoint().getExtensionPoint(epClass);
		if(null == ep)
			throw new IllegalStateException("Extension point " + epClass.getName() + " is not registered");
		ep.putExtension(id, instance);
	}

	@Override
	public String getVersion() {
		String v = getClass().getPackage() == null ? null : getClass().getPackage().getImplementationVersion();
		return null == v ? "" : v;
	}

	@Override
	public String[] getDependencies() {
		return new String[0];
	}

	@Override
	public String getPluginName() {
		return getClass().getName();
	}

	@Override
	public String getProviderName() {
		String v = getClass().getPackage() == null ? null : getClass().getPackage().getImplementationVendor();
		return null == v ? "" : v;
	}

	@Override
	public abstract void doExtensionPointsRegistration();

	@Override
	public abstract void doRegistration();

	@Override
	public void doRegistration(ISORegistration registration) throws TableDef.EDBObjectException {
	}

	@Override
	public void prepareApi() {
	}

	@Override
	public void pushApi(IBasicServer.Mode mode, ApiStack apiStack) {
	}

	@Override
	public void popApi(IBasicServer.Mode mode, ApiStack apiStack) {
	}

	@Override
	public void finitApi() {
	}

	@Override
	public void init() {
	}

	@Override
	public void finit() {
	}
}

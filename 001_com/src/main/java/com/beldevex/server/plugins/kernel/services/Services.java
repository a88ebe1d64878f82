/*
 * Resolves service instances registered in the PKEPServices extension point of the basic server. A
 * numeric id is first mapped to a service name and then to the extension's instance. The result is
 * cached by id, and the map is guarded by the synchronized getters.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.services.IServices;
import com.beldevex.utils.ApiStack;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Services implements IServices {
	Map<Long, IService> m_services = new HashMap<Long, IService>();
	@Override
	public synchronized IService getService(long id) throws EFiles.EFileNotFound {
		IService res = m_services.get(id);
		if (null!=res)
			return res;
		else
		{
			String svcId = getServiceId(id);
			IService svc = getService(svcId);
			m_services.put(id, svc);
			return svc;
		}
	}
	
	/**
	 * Not cached; every call asks the extension point for the named extension's instance.
	 */
	public synchronized IService getService(String svcName) 
	{
		IBasicServer rep = (IBasicServer) ApiStack.getInterface(IBasicServer.class);
		PKEPServices ep = (PKEPServices) rep.getExtensionPoint(PKEPServices.class);
		IService svc = (IService)ep.getExtension(svcName).getInstance();
		return svc;
	}

	public String  getServiceId(long id) 
	{
		IBasicServer rep = (IBasicServer) ApiStack.getInterface(IBasicServer.class);
		PKEPServices ep = (PKEPServices) rep.getExtensionPoint(PKEPServices.class);
		try {
			return ep.getServiceId(id);
		} catch (PKEPServices.EServiceNotFound e) {
			// Converts the extension point's not-found error into EFileNotFound with the id as its
			// message; for example, 42 becomes "42".
			throw new EFiles.EFileNotFound(""+id);
		}
	}

	@Override
	public void startStopWithSubservices(long serviceId, boolean bStart) 
	{
		IBasicServer rep = (IBasicServer) ApiStack.getInterface(IBasicServer.class);
		PKEPServices ep = (PKEPServices) rep.getExtensionPoint(PKEPServices.class);
		ep.startStopWithSubservices(serviceId, bStart);
	}

	public Collection<String> listRegisteredServices()
	{
		IBasicServer rep = (IBasicServer) ApiStack.getInterface(IBasicServer.class);
		PKEPServices ep = (PKEPServices) rep.getExtensionPoint(PKEPServices.class);
		return ep.getExtensions().keySet();
	}
}

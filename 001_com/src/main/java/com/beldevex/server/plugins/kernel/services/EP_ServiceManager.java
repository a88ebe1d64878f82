package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.utils.ApiStack;

/**
 * Root of the service tree. When it runs it starts its auto-start subservices; when it is stopped
 * it stops them all and reaches STOPPED only after they have ended.
 */
public class EP_ServiceManager extends Service {

	private final long m_serviceId;

	public EP_ServiceManager(long serviceId) {
		m_serviceId = serviceId;
	}

	public long getServiceId() {
		return m_serviceId;
	}

	/**
	 * Extension id under PKEPServices, made of the class name and the service id.
	 */
	public String getName() {
		return EP_ServiceManager.class.getName() + "." + m_serviceId;
	}

	PKEPServices getEP() {
		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		return srv.getExtensionPoint(PKEPServices.class);
	}

	@Override
	public void init() {
		super.init();
		ICurrentUser.Helper.pushSystem();
		boolean started = false;
		try {
			PKEPServices ep = getEP();
			for (long[] child : ep.getSubservices(m_serviceId))
				if (0 != child[1])
					ep.startStopWithSubservices(child[0], true);
			started = true;
		} finally {
			if (!started)
				finit();
		}
	}

	@Override
	public void finit() {
		try {
			PKEPServices ep = getEP();
			for (long[] child : ep.getSubservices(m_serviceId))
				ep.startStopWithSubservices(child[0], false);
		} finally {
			ICurrentUser.Helper.popUser();
			super.finit();
		}
	}
}

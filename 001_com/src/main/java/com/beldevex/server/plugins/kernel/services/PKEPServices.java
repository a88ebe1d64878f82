package com.beldevex.server.plugins.kernel.services;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extension point of the services; each registered id keeps a single instance. The service tree is
 * kept in FTService files: the key of a file names the service extension, its children are its
 * subservices, auto_start tells whether a subservice starts with its parent.
 */
public class PKEPServices extends PKExtensionPoint {

	public static class EServiceNotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EServiceNotFound(String msg) {
			super(msg);
		}
	}

	/**
	 * Services started through this extension point, by FTService id.
	 */
	private final Map<Long, IService> m_started = new ConcurrentHashMap<Long, IService>();

	public PKEPServices() {
		setExtensionClass(IService.class);
		setSingleExtensionInstances(true);
	}

	/**
	 * Extension id of the service kept in the FTService file. A key naming a class that is not
	 * registered itself (the deprecated ServiceManager and ThreadWatcher) maps to the extension whose
	 * instance is of a superclass of it.
	 */
	public String getServiceId(long serviceFileId) throws EServiceNotFound {
		String key;
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			key = (String) gen.getFileFields(serviceFileId, TFileKey.key)[0];
		} catch (RuntimeException e) {
			throw new EServiceNotFound("" + serviceFileId);
		} finally {
			ICurrentUser.Helper.popUser();
		}
		return mapServiceKey(key);
	}

	String mapServiceKey(String key) throws EServiceNotFound {
		if (null == key)
			throw new EServiceNotFound(null);
		if (null != getExtension(key))
			return key;
		Class<?> cls;
		try {
			cls = Class.forName(key);
		} catch (ClassNotFoundException e) {
			throw new EServiceNotFound(key);
		}
		for (Map.Entry<String, IPKExtension> e : getExtensions().entrySet()) {
			Object inst = e.getValue().getInstance();
			if (inst.getClass() != cls && inst.getClass().isAssignableFrom(cls))
				return e.getKey();
		}
		throw new EServiceNotFound(key);
	}

	/**
	 * The service kept in the FTService file.
	 */
	public IService getService(long serviceFileId) throws EServiceNotFound {
		IService res = m_started.get(serviceFileId);
		if (null != res)
			return res;
		return (IService) getExtension(getServiceId(serviceFileId)).getInstance();
	}

	/**
	 * State of the service kept in the FTService file; STOPPED when it was not started here.
	 */
	public IService.State queryServiceState(long serviceFileId) {
		IService svc = m_started.get(serviceFileId);
		return null == svc ? IService.State.STOPPED : svc.getState();
	}

	/**
	 * Starts the service and then its auto-start subservices (recursively), or stops the subservices
	 * (deepest first) and the service and waits for them to end.
	 */
	public void startStopWithSubservices(long serviceId, boolean start) {
		if (start) {
			startService(serviceId);
			for (long[] child : getSubservices(serviceId))
				if (0 != child[1])
					startStopWithSubservices(child[0], true);
		} else {
			List<Long> ids = new ArrayList<Long>();
			collectSubtree(serviceId, ids);
			List<IService> stopped = new ArrayList<IService>();
			for (Long id : ids) {
				IService svc = m_started.get(id);
				if (null != svc) {
					svc.stop();
					stopped.add(svc);
				}
			}
			for (IService svc : stopped)
				try {
					svc.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
		}
	}

	/**
	 * Asks the started service to stop; returns at once.
	 */
	public void stopService(long serviceId) {
		IService svc = m_started.get(serviceId);
		if (null != svc)
			svc.stop();
	}

	public void startService(long serviceId) {
		IService svc = getService(serviceId);
		if (svc instanceof SysService)
			((SysService) svc).setId(serviceId);
		m_started.put(serviceId, svc);
		svc.start();
	}

	/**
	 * The ids of the subtree, children before their parent.
	 */
	void collectSubtree(long serviceId, List<Long> res) {
		List<long[]> children = getSubservices(serviceId);
		Collections.reverse(children);
		for (long[] child : children)
			collectSubtree(child[0], res);
		res.add(serviceId);
	}

	/**
	 * Id and auto_start flag of the FTService children of a service file.
	 */
	List<long[]> getSubservices(long serviceId) {
		List<long[]> res = new ArrayList<long[]>();
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			for (Long id : Helper.getFileIds(gen, serviceId, FTService.class)) {
				Object autoStart = gen.getFileFields(id, FTService.f_auto_start)[0];
				res.add(new long[] { id, null == autoStart ? 1 : TFUtils.asLong(autoStart) });
			}
		} catch (RuntimeException e) {
			ApiAlgs.getLog(this).error("Cannot read subservices of " + serviceId, e);
			throw e;
		} finally {
			ICurrentUser.Helper.popUser();
		}
		return res;
	}
}

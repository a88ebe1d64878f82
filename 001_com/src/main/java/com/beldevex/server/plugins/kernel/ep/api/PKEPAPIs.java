package com.beldevex.server.plugins.kernel.ep.api;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.utils.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension point of the Api extensions; each registered id keeps a single instance.
 */
public class PKEPAPIs extends PKExtensionPoint {

	public PKEPAPIs() {
		setExtensionClass(IPKEPAPI.class);
		setSingleExtensionInstances(true);
	}

	/**
	 * Sets every extension instance into api under the interface it implements, and returns the
	 * instances.
	 */
	public List<IPKEPAPI> fillApi(Api api) {
		List<IPKEPAPI> res = new ArrayList<IPKEPAPI>();
		for (IPKExtension ext : getExtensions().values()) {
			IPKEPAPI inst = (IPKEPAPI) ext.getInstance();
			api.setIntfImplementor(inst.getImplementedInterface(), inst);
			res.add(inst);
		}
		return res;
	}
}

package com.beldevex.server.plugins.kernel.ep.tr_ext;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension point of the outer transaction extenders: they run around the transaction (push before its layer, pop after it is gone); each registered id keeps a single instance.
 */
public class PKEPTranOuters extends PKExtensionPoint {

	public PKEPTranOuters() {
		setExtensionClass(ISrvSmartTranFactory.ITranExtender.class);
		setSingleExtensionInstances(true);
	}

	/**
	 * The extender instances in registration order.
	 */
	public List<ISrvSmartTranFactory.ITranExtender> getExtenders() {
		List<ISrvSmartTranFactory.ITranExtender> res = new ArrayList<ISrvSmartTranFactory.ITranExtender>();
		for (IPKExtension ext : getExtensions().values())
			res.add((ISrvSmartTranFactory.ITranExtender) ext.getInstance());
		return res;
	}
}

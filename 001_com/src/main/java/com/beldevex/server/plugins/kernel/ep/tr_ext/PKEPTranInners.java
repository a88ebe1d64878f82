package com.beldevex.server.plugins.kernel.ep.tr_ext;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension point of the inner transaction extenders: they run inside the transaction, around its connection (push after it is opened, pop before it commits or rolls back); each registered id keeps a single instance.
 */
public class PKEPTranInners extends PKExtensionPoint {

	public PKEPTranInners() {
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

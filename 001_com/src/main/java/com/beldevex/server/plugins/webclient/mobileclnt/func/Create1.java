package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileSyncronize;
import com.beldevex.server.soap.CollectionViewRequest;

import java.util.Locale;

/**
 * create:1 - args [fn, locale, issues JSON, comments JSON]. Creates the issues made on the
 * device, then their comments; answers per client item the new id or the error text.
 */
public class Create1 extends MobileClientFunc {

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 4)
			throw new RuntimeException("Missing [create] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));
		return new MobileSyncronize().create(cvr.getScheme(), (String) cvr.getArgs().get(2), (String) cvr.getArgs().get(3), locale);
	}
}

package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileSyncronize;
import com.beldevex.server.soap.CollectionViewRequest;

import java.util.Locale;

/**
 * modification:1 - args [fn, locale, modifications JSON]. Applies the changes made on the device
 * to existing issues (see MobileSyncronize.modify); answers per item the issue id or the error
 * text.
 */
public class Modification1 extends MobileClientFunc {

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 3)
			throw new RuntimeException("Missing [modification] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));
		return new MobileSyncronize().modify(cvr.getScheme(), (String) cvr.getArgs().get(2), locale);
	}
}

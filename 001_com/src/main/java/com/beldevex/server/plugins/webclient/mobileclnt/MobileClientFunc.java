package com.beldevex.server.plugins.webclient.mobileclnt;

import com.beldevex.server.soap.CollectionViewRequest;

/**
 * One function of the mobile client protocol in one version ("name:version" in CDMobileClient).
 * Argument 0 of the request is the function name; the result is sent back as JSON.
 */
public abstract class MobileClientFunc {

	public abstract Object run(CollectionViewRequest cvr);
}

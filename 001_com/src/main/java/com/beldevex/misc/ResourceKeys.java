/*
 * Resource file names used as keys for the wiki notation and default authenticator code.
 */
package com.beldevex.misc;

public class ResourceKeys {
	public static final String RESOURCE_WIKI_NOTATION = "wiki_notation.wiki"; //$NON-NLS-1$
	public static final String RESOURCE_DEFAULT_AUTHENTICATOR_CODE = "default_authenticator_code.txt"; //$NON-NLS-1$
}

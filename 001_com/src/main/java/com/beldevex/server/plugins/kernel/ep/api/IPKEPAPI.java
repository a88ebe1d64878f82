package com.beldevex.server.plugins.kernel.ep.api;

/**
 * An extension of PKEPAPIs: the instance is put on the Running Api as the implementor of
 * {@link #getImplementedInterface()}.
 */
public interface IPKEPAPI {
	Class getImplementedInterface();
}

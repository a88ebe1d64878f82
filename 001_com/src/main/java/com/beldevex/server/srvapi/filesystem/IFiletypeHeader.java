package com.beldevex.server.srvapi.filesystem;

/**
 * getFlags returns the FF_ bits declared in IFiletype.
 */
public interface IFiletypeHeader extends INamedId {

	@Deprecated
	long getOwnerId();

	/**
	 * Returns type which extend current type
	 */
	String getExtendeeName() ;

	/**
	 * Specifies how extension works
	 */
	IFiletype.ExtensionMode getExtensionMode();

	/**
	 * Returns flags 
	 */
	long getFlags();

}

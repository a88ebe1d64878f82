package com.beldevex.server.srvapi.auth;

import com.beldevex.server.srvapi.IModeRunning;

/*    Goal: Lists of cryptographic hash functions
 */
public interface IMsgDigests extends IModeRunning {
	
	final public static int DIGEST_NAME_LENGTH = 7;

	/**
	 * One hash function, reached by name through getDigest.
	 */
	public interface IMsgDigest {
		String getName();
		byte[] getHash(String pwd);
		String getHashAsString(String data);
	}

	/**
	 * Unchecked; getDigest throws it for an unknown name.
	 */
	public static class EDigestNotFound extends RuntimeException {
		/**	Generated serial version id
		 */
		private static final long serialVersionUID = -4085357909327859557L;

		public EDigestNotFound(String msg) {	super(msg);		}
	}
	
	/*	Goal: Get an object for a specific cryptographic hash function
	 *		by its name
	 *	Exceptions: EDigestNotFound
	 *	Results: specified IMsgDigest
	 */
	IMsgDigest getDigest(String sName) throws EDigestNotFound;
	
	/*	Goal: Get an array of cryptographic hash functions
	 *	Results: list of all the cryprographic functions available
	 */
	IMsgDigest[] getDigests();
	
	IMsgDigest getCurrentDigest();
	
	int getCurrentDigestIndex();
	
}

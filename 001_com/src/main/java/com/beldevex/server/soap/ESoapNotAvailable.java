package com.beldevex.server.soap;

/**
 * Thrown by PKApiSoapChecker and PKApi when the user's soap_enabled field is not 1.
 */
public class ESoapNotAvailable extends RuntimeException {
	private static final long serialVersionUID = 5247289892344015046L;
}

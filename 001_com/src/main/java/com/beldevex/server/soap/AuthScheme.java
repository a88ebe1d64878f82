package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * How the user of a request is known.
 */
public abstract class AuthScheme implements Serializable {
	private static final long serialVersionUID = 1L;
}

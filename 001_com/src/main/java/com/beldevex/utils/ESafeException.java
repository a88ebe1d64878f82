package com.beldevex.utils;

/**
 * An exception whose message is safe to show to the user.
 */
public class ESafeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ESafeException() {
		super();
	}

	public ESafeException(String message) {
		super(message);
	}
}

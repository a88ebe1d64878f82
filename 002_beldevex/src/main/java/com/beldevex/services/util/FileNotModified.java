/*
 * A checked exception type that adds no fields or messages of its own.
 */
package com.beldevex.services.util;

public class FileNotModified extends Exception {

	private static final long serialVersionUID = -4304213430462201946L;
	
}

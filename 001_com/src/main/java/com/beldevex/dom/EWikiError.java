/*
 * Checked exception for errors in wiki content, with or without a cause.
 */
package com.beldevex.dom;

public class EWikiError extends Exception {
	private static final long serialVersionUID = 1L;
	
	public EWikiError(String message)
	{
		super(message);
	}
	public EWikiError(String message,Throwable  throwable)
	{
		super(message,throwable);
	}
}

/*
 * Subtype of EWikiParserError that carries only a message. Its package-private constructor limits
 * creation to this package.
 */
package com.beldevex.wiki;


public class EUnexpectedEoF extends EWikiParserError{
	
	private static final long serialVersionUID = 1L;
	
	EUnexpectedEoF(String message)
	{
		super(message);
	}
}

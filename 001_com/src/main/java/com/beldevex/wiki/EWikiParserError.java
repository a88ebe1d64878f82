/*
 * Checked base of EUnexpectedEoF and EUnexpectedSymbol, built from a message alone. Its
 * constructor is package-private.
 */
package com.beldevex.wiki;


public class EWikiParserError extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	EWikiParserError(String message)
	{
		super(message);
	}	
}

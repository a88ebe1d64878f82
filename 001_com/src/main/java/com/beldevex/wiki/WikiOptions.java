/*
 * Bit flags combined into one options int. isOptionEnabled needs every bit of option set, e.g.
 * options 6 enables BR_AFTER_STARTTAG (4) and BR_BEFORE_STARTTAG (2) but not BREAKS_PARAGRAPH (1).
 */
package com.beldevex.wiki;

public class WikiOptions {
	
	public static int HANDLE_IDENTS 			= 0x0040;
		
	
	public final static int WIKI_STARTED_WITH_NEWLINE = 0x0020 ;

	public final static int BR_AFTER_ENDTAG      = 16;
	public final static int BR_BEFORE_ENDTAG     = 8;
	public final static int BR_AFTER_STARTTAG    = 4;
	public final static int BR_BEFORE_STARTTAG   = 2;
	public final static int BREAKS_PARAGRAPH     = 1;
	
	
	public static boolean isOptionEnabled(int options,int option){
		return (options & option)==option;
	}
}

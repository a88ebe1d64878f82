/*
 * Callback interface for wiki parse events: text content, single, opening and closing tags, and
 * macros whose parameters arrive as a name-to-value map. Each handler may throw EWikiError, except
 * beginTicket, the one callback that declares no exception.
 */
package com.beldevex.wiki;

import com.beldevex.dom.EWikiError;

import java.util.HashMap;

public interface IWikiParserListener {
	public abstract void onContent( String text ) throws EWikiError;
	public abstract void onSingleTag( String name ) throws EWikiError;
	public abstract void onStartTag( String name ) throws EWikiError;
	public abstract void onEndTag( String name ) throws EWikiError;
	
	public abstract void onStartMacro( String name, HashMap<String,String> params ) throws EWikiError;
	public abstract void onEndMacro( String name ) throws EWikiError;										
	public abstract void onSingleMacro( String name, HashMap<String,String> params )  throws EWikiError;
	
	public abstract void beginTicket();
	public abstract void endTicket() throws EWikiError;

}

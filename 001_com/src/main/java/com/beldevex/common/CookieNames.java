/*
 * Holds cookie names as shared string constants, which interface fields make implicitly public,
 * static and final; the two deprecated session id names sit beside the current SESSION_ID value.
 */
package com.beldevex.common;

public interface CookieNames {
	
	public static final String COOKIE_DASHBOARD_MILESTONE = "dashb_mst_";
	public static final String COOKIE_PUBLIC_LOCALE = "tfpbclocale";
	public static final String COOKIE_GUI_LOCALE = "tflocale";
	public static final String COOKIE_WIKIEDITOR_HEIGHT = "weh";
	public static final String COOKIE_SPLITTER = "spl";
    public static final String COOKIE_LAST_SECTION = "last_section";
    
    @Deprecated
    public static final String DEPRECATED_SESSION_ID_CURRENT = "current_session";
    @Deprecated
    public static final String DEPRECATED_SESSION_ID = "com.beldevex.session.session_id";
    public static final String SESSION_ID = "sid";
}

package com.beldevex.common.misc;

/**
 * Collects cookie names as shared string constants, so every use of a cookie refers to one key.
 * Two older session id names are kept but deprecated beside the current SESSION_ID.
 */
public interface CookieNames {

    public static final String COOKIE_NEW_DB = "newdb";
    public static final String COOKIE_INBOX_TIMER = "_ibt";
    public static final String COOKIE_DASHBOARD_MILESTONE = "dashb_mst_";
    public static final String COOKIE_PUBLIC_LOCALE = "tfpbclocale";
    public static final String COOKIE_GUI_LOCALE = "tflocale";
    public static final String COOKIE_WIKIEDITOR_HEIGHT = "weh";
    public static final String COOKIE_SPLITTER = "spl";

    /**
     * Deprecated names are still declared, so code that reads them keeps compiling.
     */
    @Deprecated
    public static final String COOKIE_LAST_SECTION = "last_section";
    @Deprecated
    public static final String DEPRECATED_SESSION_ID_CURRENT = "current_session";
    @Deprecated
    public static final String DEPRECATED_SESSION_ID = "com.beldevex.session.session_id";
    public static final String SESSION_ID = "sid";
}

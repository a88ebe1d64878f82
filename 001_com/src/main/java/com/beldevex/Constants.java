/*
 * Fixed display names for the company and product, with separate HTML and plain-text values.
 */
package com.beldevex;

public class Constants {
	public static final String FULL_COMPANY_NAME = "Acmesoft, LLC";
    public static final String SHORT_COMPANY_NAME = "Acmesoft";
    public static final String EVTANIX_NAME_HTML = "Project Kaiser";
    public static final String EVTANIX_NAME_TXT = "Project Kaiser";
	
}

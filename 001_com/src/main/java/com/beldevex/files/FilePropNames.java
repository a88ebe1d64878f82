/*
 * String constants naming file properties and view settings. PARAM_NAMES collects every constant
 * here except CUSTOM_FORM_DATA, so a new setting must be added to it by hand.
 */
package com.beldevex.files;

public class FilePropNames {
	
    public static final String COPYRIGHT_LABEL="com.evtanix.props.view.copyright.label";
	public static final String GOOGLE_ANALYTICS_ALLOWED = "com.evtanix.props.view.googleanalytics.allowed";
	public static final String GOOGLE_ANALYTICS_ACCOUNT_ID = "com.evtanix.props.view.googleanalytics.accountId";
	public static final String GOOGLE_ANALYTICS_ENABLED = "com.evtanix.props.view.googleanalytics.enabled";
	public static final String CUSTOM_FORM_DATA = "customFormData";
    public static final String TAG_COLOR="tagColor";
	public static final String[] PARAM_NAMES = {COPYRIGHT_LABEL,GOOGLE_ANALYTICS_ALLOWED,
	        GOOGLE_ANALYTICS_ACCOUNT_ID, GOOGLE_ANALYTICS_ENABLED, TAG_COLOR};
}

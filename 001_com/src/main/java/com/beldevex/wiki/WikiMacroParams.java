/*
 * Key strings used in macro parameter maps. Only PARAM_KEY and TYPE are final. The rest are public
 * static fields that any code can reassign, so they are not compile-time constants and cannot
 * serve as switch case labels.
 */
package com.beldevex.wiki;

public class WikiMacroParams {
	public static String NAME		 = "name";
	public static String DATE        = "date";
	public static String DATA        = "data";
	public static String OPTIONS     = "options";
	public static String VALUE       = "value";
	public static String VALUE2       = "value2";
	public static String COND        = "cond";
	public static String FUNC        = "func";
	public static String DATASET     = "dataset";
	public static String FORMAT		 = "format";
	public static String COUNT		 = "count";
	public static String FIELD       = "field";
	public static String BORDER  	 = "border";
	public static String WIDTH       = "width";
	public static String HEIGHT  	 = "height";
	public static String LANG        = "lang";
	public static String VISIBLE     = "visible";
	public static String ORDERBY     = "orderby";
	public static String ID	         = "id";
	public static String TEXT        = "text";
	/**
	 * WikiMacroParamsParser stores an unnamed first parameter under this prefix plus its index,
	 * i.e. "paramKey0".
	 */
	public static final String PARAM_KEY   = "paramKey";
	public static final String TYPE        = "type";
	public static String EXCLUSIVE   = "exclusive";
	/**
	 * These keys match HTML table and cell attribute names.
	 */
	public static String ALIGN       = "align";
	public static String VALIGN       = "valign";
	public static String BGCOLOR       = "bgcolor";
	public static String CELLPADDING       = "cellpadding";
	public static String CELLSPACING       = "cellspacing";
	public static String CLASSNAME = "class";
	public static String STYLE = "style";
	public static String COLSPAN      = "colspan";
	public static String ROWSPAN      = "rowspan";
}

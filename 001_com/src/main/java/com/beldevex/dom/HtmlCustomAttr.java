/*
 * Names of non-standard HTML attributes, each starting with the _pk_ prefix.
 */
package com.beldevex.dom;

public class HtmlCustomAttr {
	public static final String URL_ENCODING = "_pk_ue";
	public static final String ORIGINAL_HREF = "_pk_orig_href";
	public static final String ORIGINAL_SRC = "_pk_orig_src";
	public static final String TABLE_EX = "_pk_table";

}

/*
 * Upper-case HTML element names as string constants.
 */
package com.beldevex.dom;

public class HTMLTags {
	public static final String A = "A";
	public static final String PRE = "PRE";
	public static final String BR = "BR";
	public static final String P = "P";
	public static final String IMG = "IMG";
	public static final String TABLE = "TABLE";
	public static final String TR = "TR";
	public static final String TD = "TD";
	public static final String TH = "TH";
	public static final String B = "B";
	public static final String DEL = "DEL";
	public static final String EM = "EM";
	public static final String U = "U";
	public static final String SUP = "SUP";
	public static final String SUB = "SUB";
	/**
	 * Headings by level minus one: H[0] is "H1" and H[5] is "H6", so level 3 is H[2].
	 */
	public static final String[] H = { "H1", "H2", "H3", "H4", "H5", "H6" };
	public static final String UL = "UL";
	public static final String OL = "OL";
	public static final String LI = "LI";
	public static final String FONT = "FONT";
	public static final String DIV = "DIV";

}

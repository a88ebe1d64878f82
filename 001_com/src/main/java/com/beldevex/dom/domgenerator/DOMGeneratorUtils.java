/*
 * Reads a parameter string as a flag: "yes", "true" (in any case) or a positive integer give true,
 * and everything else, including null, gives false.
 */
package com.beldevex.dom.domgenerator;

public class DOMGeneratorUtils {
	
	public static boolean getParamAsBoolean(String p){
		if (p == null || "".equals(p))
			return false;
		
		if (p.equalsIgnoreCase("yes"))
			return true;
		if (p.equalsIgnoreCase("true"))
			return true;
		
		try {
			int n = Integer.parseInt(p);
			return n > 0;
		} catch (Exception Ex) {
			return false;
		}
		
	}
}

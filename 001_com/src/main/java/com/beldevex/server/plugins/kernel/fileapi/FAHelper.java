/*
 * Helpers that wrap one value in an array, append a line to a StringBuffer, and expand short
 * filetype and key names into fully qualified ones.
 */
package com.beldevex.server.plugins.kernel.fileapi;

public class FAHelper {
	public static Object[] objArr( Object value ) { return new Object[] {value}; }
	public static String[] strArr( String value ) { return new String[] {value}; }

	/**
	 * Left unqualified if either part already has a dot. Example: fKey("folder","root") gives
	 * "com.beldevex.server.plugins.kernel.files.folder.keys.root".
	 */
	public static String fKey( String strFiletypeKey, String strKeyName ) {
		if( strFiletypeKey.contains(".") )
			return strKeyName;
		if( strKeyName.contains(".") )
			return strKeyName;
		
		return ftKey(strFiletypeKey)+".keys."+strKeyName;
	}

	public static String ftKey( String strFiletypeKey ) {
		// Checked before the dot test, since "cd." keys contain a dot: ftKey("cd.x") gives
		// "com.beldevex.server.plugins.kernel.cd.x", while ftKey("folder") gets the files package
		// prefix.
		if( strFiletypeKey.startsWith("cd.") )
			return "com.beldevex.server.plugins.kernel."+strFiletypeKey;
		if( strFiletypeKey.contains(".") )
			return strFiletypeKey;
		return "com.beldevex.server.plugins.kernel.files."+strFiletypeKey;
	}

	public static void println( StringBuffer buf, Object arg ) {
		buf.append(arg);
		buf.append("\n");
	}
}

/*
 * Holds localized strings grouped by package name, with each package a key-to-text map. Lookups
 * that give no package use the WEBCLIENT package. A missing package or key yields the key wrapped
 * in exclamation marks instead of null. The parameter variants substitute {0} and {1} into the
 * looked-up text.
 */
package com.beldevex.gwtintf;

import com.beldevex.misc.IGetString;

import java.io.Serializable;
import java.util.HashMap;

public class LocaleStrings implements Serializable, IGetString {

    public final static String WEBCLIENT = "com.beldevex.server.plugins.webclient";
    public final static String QUALIFIED = "qualified";
    private static final long serialVersionUID = 1L;

    HashMap<String, HashMap<String, String>> m_strings;

    public LocaleStrings() {
        m_strings = new HashMap<String, HashMap<String, String>>();
    }

    public HashMap<String, HashMap<String, String>> getStrings() {
        return m_strings;
    }

    public int getPackagesCount() {
        return m_strings.size();
    }

    public void setStrings(HashMap<String, HashMap<String, String>> strings) {
        this.m_strings = strings;
    }

    /**
     * Get string where package is com.beldevex.server.plugins.webclient
     * 
     * @see com.beldevex.misc.IGetString#getString(java.lang.String)
     */
    public String getString(String key) {
        String packageName = WEBCLIENT;

        return getString(packageName, key);
    }

    /**
     * Replaces the whole map for that package; no keys are merged.
     */
    public void updatePackage(String packageName, HashMap<String, String> hash) {
        m_strings.put(packageName, hash);
    }

    public String getString(String packageName, String key) {
        HashMap<String, String> hash = m_strings.get(packageName);

        if (hash==null)
            return "!"+key+"!";

        String ret = hash.get(key);
        if (ret==null)
            ret = '!'+key+'!';

        return ret;
    }

	public String getStringWithParam(String key, String param) {
		String ret = getString(key);
		// replaceAll treats backslash and dollar in the replacement as special. Both are escaped
		// first, so a param such as "a$b" is inserted literally, at every {0}.
		ret = ret.replaceAll("\\{0\\}", param.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$"));
		return ret;
	}

	public String getStringWithParam(String key, String param1, String param2) {
		String ret = getString(key);
		// Plain replace uses no regex, so these params need no escaping; param1 is inserted before
		// {1} is replaced.
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		return ret;
	}
}

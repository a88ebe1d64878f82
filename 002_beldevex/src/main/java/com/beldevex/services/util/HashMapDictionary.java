/*
 * Looks up strings in the per-bundle maps of a LocaleStrings and returns the key itself when the
 * bundle has no entry for it. The one-argument form always reads the webclient plugin bundle.
 */
package com.beldevex.services.util;

import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.misc.IGetString;

import java.util.HashMap;

public class HashMapDictionary implements IGetString {
	LocaleStrings m_strings;
	public HashMapDictionary(LocaleStrings strs) {
		m_strings=strs;
	}

	public String getString(String key){
		return getString("com.beldevex.server.plugins.webclient", key);	
	}
	public String getString(String bundle, String key){
		HashMap<String, String> b = m_strings.getStrings().get(bundle);
		if (b.containsKey(key))
			return b.get(key);
		else
			return key;
	}
}

/*
 * Locale data for the client: a dictionary map and a countries map, both String to String, plus
 * the language, country and variant parts of a locale. The two maps start empty and are handed out
 * live, so callers can fill them in place. The three locale strings stay null until set.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtUserLocale implements IsSerializable {

    private HashMap<String, String> m_dictionary = new HashMap<String, String>();

    private HashMap<String, String> m_countries = new HashMap<String, String>();

    private String m_localeLanguage;

    private String m_localeCountry;

    private String m_localeVariant;

	public HashMap<String, String> getCountries() {
		return m_countries;
	}

	public void setCountries(HashMap<String, String> countries) {
		m_countries = countries;
	}

	public HashMap<String, String> getDictionary() {
		return m_dictionary;
	}

	/**
	 * Replaces the map reference, so a map obtained earlier from getDictionary is no longer the
	 * one this object holds.
	 */
	public void setDictionary(HashMap<String, String> dictionary) {
		m_dictionary = dictionary;
	}

	public String getLocaleCountry() {
		return m_localeCountry;
	}

	public void setLocaleCountry(String localeCountry) {
		m_localeCountry = localeCountry;
	}

	public String getLocaleLanguage() {
		return m_localeLanguage;
	}

	public void setLocaleLanguage(String localeLanguage) {
		m_localeLanguage = localeLanguage;
	}

	public String getLocaleVariant() {
		return m_localeVariant;
	}

	public void setLocaleVariant(String localeVariant) {
		m_localeVariant = localeVariant;
	}


}

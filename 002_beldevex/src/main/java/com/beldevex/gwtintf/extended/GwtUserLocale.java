/*
 * Holds a user's locale as GWT-serializable state: language, country and variant codes, a
 * LocaleStrings bundle, a country map, an ordered time-zone map and a cache version number.
 * checkQualifiedPkg uses the cache version to decide whether to refresh the "qualified" string
 * package from headers on a response: it updates only when the server's version differs from the
 * stored one. The stored version advances only after a successful update. Collections and the
 * strings bundle start non-null, while the three code strings start as null.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.LocaleStrings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GwtUserLocale implements IsSerializable {
	/**
	 * GWT RPC needs a no-argument constructor to rebuild this object on the receiving side.
	 */
	public GwtUserLocale(){
		
	}
	private String m_localeLanguage;
	private String m_localeCountry;
	private String m_localeVariant;
	private LocaleStrings m_strings = new LocaleStrings();
    private HashMap<String, String> m_countries = new HashMap<String, String>();
    /**
     * A LinkedHashMap keeps keys in insertion order, so the time zones come out in the order they
     * were put in; setTzList can swap in any Map and may lose that ordering.
     */
    private Map<String, String> m_tzList = new LinkedHashMap<String, String>();
    
	public Map<String, String> getTzList() {
		return m_tzList;
	}
	public void setTzList(Map<String, String> tzList) {
		this.m_tzList = tzList;
	}
	/**
	 * Starts at 0 and records which server cache version the strings were last refreshed from.
	 */
	private int m_cacheVersion;
	
	public int getCacheVersion() {
		return m_cacheVersion;
	}
	public void setCacheVersion(int cacheVersion) {
		this.m_cacheVersion = cacheVersion;
	}
	public LocaleStrings getStrings() {
		return m_strings;
	}
	public void setStrings(LocaleStrings strings) {
		this.m_strings = strings;
	}
	public HashMap<String, String> getCountries() {
		return m_countries;
	}
	public void setCountries(HashMap<String, String> countries) {
		this.m_countries = countries;
	}
	public String getLocaleCountry() {
		return m_localeCountry;
	}
	public void setLocaleCountry(String localeCountry) {
		this.m_localeCountry = localeCountry;
	}
	public String getLocaleLanguage() {
		return m_localeLanguage;
	}
	public void setLocaleLanguage(String localeLanguage) {
		this.m_localeLanguage = localeLanguage;
	}
	public String getLocaleVariant() {
		return m_localeVariant;
	}
	public void setLocaleVariant(String localeVariant) {
		this.m_localeVariant = localeVariant;
	}
	
	/**
	 * Reads the cache version header as an Integer, so a value of any other type throws
	 * ClassCastException. With no such header the method returns and changes nothing. Example:
	 * with m_cacheVersion 0 and a header of 3, the "qualified" package is updated and the version
	 * becomes 3; a later call with 3 does nothing. If the version differs but the package header
	 * is missing, the version is left alone so a later call can try again.
	 */
	public void checkQualifiedPkg(HashMap<String, Object> headers){
		Integer cacheVerHdr = (Integer)headers.get("com.beldevex.files.ServerCacheVersionHeader");
		if (null == cacheVerHdr)
			return;
		if (cacheVerHdr.intValue() != m_cacheVersion){
    		// An unchecked cast: it assumes the header holds a String-to-String HashMap, and a
    		// value of another type throws here.
    		HashMap<String, String> ms_strings = (HashMap<String, String>)headers.get("com.beldevex.files.QualifiedPackageHeader");
    		if (null != ms_strings){
    			m_strings.updatePackage("qualified", ms_strings);
    			// Set only after updatePackage returns, so an exception thrown there keeps the old
    			// version and the refresh is retried on a later call.
    			m_cacheVersion = cacheVerHdr;
    		}
		}

	}
}

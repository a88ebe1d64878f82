/*
 * Defines a parsed localization file: entries grouped into sections by locale and package, each
 * with a key to LocValue map, per-key comments and one package comment. The constants name shared
 * package names and key suffixes, and AnnotationKey lists the directives a file may set with an
 * at-sign prefix.
 */
package com.beldevex.server.srvapi.i18n;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IL10nFile {
	static final String PACKAGE_QUALIFIED = "qualified";
	static final String PACKAGE_QUALIFIED_KEY_SUFFIX = ".name";
	static final String PACKAGE_QUALIFIED_DESCR_SUFFIX = ".descr";

	//all classes extended from ETranslatedException
	static final String PACKAGE_EXCEPTIONS = "exceptions";
	
	static final String CLASSIFIER_SUFFIX = ".Names";
	
	/**
	 * The parser matches the text after the at-sign to these names with valueOf, so spelling and
	 * case must match exactly.
	 */
	enum AnnotationKey{
		Language,
		Country,
		Vendor,
		Package,
		Variant,
	}

	public static final Locale DEFAULT_LOCALE = new Locale("en");

	/**
	 * Holds the comment text that preceded one key; toString renders it as key=value.
	 */
	public class Comment{
		private String m_key;
		public Comment(String key, String val) {
			setKey(key);
			setValue(val);			
		}
		public void setKey(String key) {
			m_key = key;
		}
		public String getKey() {
			return m_key;
		}
		public void setValue(String value) {
			m_value = value;
		}
		public String getValue() {
			return m_value;
		}
		private String m_value;
		
		@Override
		public String toString() {
			return m_key +"="+m_value;
		}
		
	}
	

	Set<Locale> getLocales();
	
	Set<String> getPackages(Locale loc);

	
	Map<String, LocValue> getLocValues(Locale loc, String pkg);
	
	List<Comment> getComments(Locale loc, String pkg);

	void setPackageComment(Locale loc, String pkg, String value);
	String getPackageComment(Locale loc, String pkg);
	
	/**
	 * Renames every key and comment key in one section by prepending prefix.
	 */
	void addPrefixToKeys(Locale loc, String pkg, String prefix);
	
}

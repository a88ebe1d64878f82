/*
 * Stores parsed localization entries in sections keyed by locale and package, each holding a key
 * to LocValue map, the comments of its keys and a package comment. addLocValue creates a section
 * lazily the first time a locale and package pair is seen. The package comment can be set only
 * after that, because setPackageComment throws when the section does not exist. Lookups return the
 * section's live map and list, or immutable empty ones when the section is missing.
 */
package com.beldevex.server.srvapi.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class L10nFile implements IL10nFile{
	
	/**
	 * Thrown when a package comment is read or written for a locale and package pair that has no
	 * section.
	 */
	static class ESectionNotFound extends RuntimeException {
		private static final long serialVersionUID = -3082228637103825879L;

		public ESectionNotFound(Locale loc, String pkg) {
			super(String.format("%s:%s",loc, pkg));
		}
	}
	
	static class SectionKey{
		Locale m_locale;
		String m_package;
		public SectionKey(Locale loc, String pkg) {
			m_locale = loc;
			m_package = pkg;
		}
		/**
		 * Sums both hashes plus one so keys equal under equals hash alike; a null locale or
		 * package throws here.
		 */
		@Override
		public int hashCode() {
			int res = 1;
			res += m_locale.hashCode();
			res += m_package.hashCode();
			return res;
		}

		@Override
		public boolean equals(Object obj) {
			SectionKey other = (SectionKey) obj;
			if (obj == null) {
				return false;
			}
			if (this == obj) {
				return true;
			}
			boolean result = m_locale.equals(other.m_locale)	&&	m_package.equals(other.m_package);
			return result;
		}
		
	}
	
	static class LocSection{
		Map<String, LocValue> m_values = new HashMap<String, LocValue>();
		List<Comment> m_comments = new ArrayList<Comment>();
		String m_pkgComment;
	}
	
	/**
	 * One entry per distinct locale and package pair.
	 */
	HashMap<SectionKey, LocSection> m_sections = new HashMap<SectionKey, L10nFile.LocSection>();
	
	@Override
	public Set<Locale> getLocales() {
		Set<Locale> res;
		if(m_sections.isEmpty()){
			res = Collections.emptySet();
		}else{
			res = new HashSet<Locale>();
			for (SectionKey secKey : m_sections.keySet()) {
				res.add(secKey.m_locale);
			}
			// Returns a read-only snapshot; sections added later do not appear in it.
			res = Collections.unmodifiableSet(res);
		}
		return res;
	}
	
	@Override
	public Set<String> getPackages(Locale loc) {
		Set<String> res;
		res = new HashSet<String>();
		for (SectionKey secKey : m_sections.keySet()) {
			if(secKey.m_locale.equals(loc)){
				res.add(secKey.m_package);
			}
		}
		res = Collections.unmodifiableSet(res);
		return res;
	}

	@Override
	public Map<String, LocValue> getLocValues(Locale loc, String pkg) {
		LocSection locSection = m_sections.get(new SectionKey(loc, pkg));
		Map<String,LocValue> res;
		if(null == locSection){
			res = Collections.emptyMap();
		}else{
			// The section's own map is returned, so changes through it alter this file.
			res = locSection.m_values;
		}
		return res;
	}

	protected boolean addLocValue(Locale loc, String pkg, String keyName, LocValue locValue, String comment) {
		SectionKey secKey = new SectionKey(loc, pkg);
		LocSection locSection = m_sections.get(secKey);
		if(null == locSection){
			locSection = new LocSection();
			m_sections.put(secKey, locSection);
		}
		Map<String, LocValue> values = locSection.m_values;
		values.put(keyName, locValue);
		locSection.m_comments.add(new Comment(keyName, comment));
		return true;
	}

	@Override
	public List<Comment> getComments(Locale loc, String pkg) {
		LocSection sec = m_sections.get(new SectionKey(loc, pkg));
		List<Comment> res;
		if(null == sec){
			res = Collections.emptyList();
		}else 
		{
			res = sec.m_comments;
		}
		return res;
	}

	@Override
	public String getPackageComment(Locale loc, String pkg) {
		LocSection sec = m_sections.get(new SectionKey(loc, pkg));
		if(null == sec){
			// Sections exist only after addLocValue, so a package with no values has no comment to
			// read.
			throw new ESectionNotFound(loc, pkg);
		}
		return sec.m_pkgComment;
	}

	@Override
	public void setPackageComment(Locale loc, String pkg, String value) {
		LocSection sec = m_sections.get(new SectionKey(loc, pkg));
		if(null == sec){
			throw new ESectionNotFound(loc, pkg);
		}
		sec.m_pkgComment = value;
	}

	@Override
	public void addPrefixToKeys(Locale loc, String pkg, String prefix) {
		LocSection sec = m_sections.get(new SectionKey(loc, pkg));
		
		if(null == sec) return;

		// A new map replaces the old one; maps obtained earlier from getLocValues keep the
		// unprefixed keys.
		Map<String, LocValue> newValues = new HashMap<String, LocValue>(sec.m_values.size());
		for (Map.Entry<String, LocValue> e : sec.m_values.entrySet()) {
			newValues.put(prefix + e.getKey(), e.getValue());
		}
		
		sec.m_values = newValues;
		
		for (Comment comment : sec.m_comments) {
			// With prefix err. the key title becomes err.title, matching the renamed value key.
			comment.setKey(prefix + comment.getKey());
		}
	}

}

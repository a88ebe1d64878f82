/*
 * Memoizes results from an IServerBundle: package maps per resolved locale, the locale set,
 * package names per locale, and objects whose public String fields are filled from a package.
 * getPackage picks the most specific locale the bundle knows, then falls back toward the default
 * until a locale lists the package, and caches localizePackage for that locale. Registering files
 * hands them to the bundle and then clears every cache, raising a modification counter callers can
 * compare. Every public method except getModificationVersion is synchronized on the instance.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ServerBundleCache implements IServerBundleCache {

	private IServerBundle m_bundle;
	private HashMap<L10nFile.SectionKey, Map<String, String>> m_cache;
	private Set<Locale> m_locales;
	private Map<Locale, Set<String>> m_packages;
	private Map<ObjectKey, Object> m_objects;

	/**
	 * Keys cached objects by locale and class together; both must be non-null for hashCode and
	 * equals to work.
	 */
	static class ObjectKey {
		Locale loc;
		Class cls;

		@Override
		public int hashCode() {
			return loc.hashCode() + cls.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			ObjectKey other = (ObjectKey) obj;
			return loc.equals(other.loc) && cls.equals(other.cls);
		}

	}

	/**
	 * Raised on each clear, so a changed value tells a caller that cached strings or objects may
	 * be stale.
	 */
	int m_modificationVersion;

	public ServerBundleCache(IServerBundle bundle){
		m_bundle=bundle;
		m_cache = new HashMap<L10nFile.SectionKey, Map<String, String>>();
		// Null marks the locale set as not loaded yet; getLocales fills it on first use.
		m_locales = null;
		m_packages = new HashMap<Locale, Set<String>>();
		m_objects = new HashMap<ServerBundleCache.ObjectKey, Object>();
	}

	public synchronized void clear() {
		m_cache.clear();
		m_locales = null;
		m_packages.clear();
		m_objects.clear();
		m_modificationVersion++;
	}


	public synchronized Map<String, String> getPackage(Locale loc, String pkgName) {
		// The stack holds the most specific locale on top and the default at the bottom. Example:
		// request fr_CA when the bundle knows fr and en. fr_CA is skipped and fr is chosen; if fr
		// lacks the package, en is popped. If no locale is known, the loop ends on the default.
		Stack<Locale> possibleLocales = getPossibleLocales(loc);
		Locale currentLoc = null;
		// most specific locale that is known to the bundle
		while(!possibleLocales.empty()){
			currentLoc = possibleLocales.pop();
			if(getLocales().contains(currentLoc)){
				break;
			}
		}
		// fall back to more general locales until one contains the package
		while(!getPackages(currentLoc).contains(pkgName) && !possibleLocales.empty()){
			currentLoc = possibleLocales.pop();
		}
		// The cache key is the resolved locale, so fr_CA and fr_BE share one entry when both
		// resolve to fr.
		L10nFile.SectionKey secKey = new L10nFile.SectionKey(currentLoc,pkgName);
		Map<String, String> res = m_cache.get(secKey);
		if (null == res){
			res = m_bundle.localizePackage(secKey.m_locale,pkgName);
			m_cache.put(secKey, res);
		}
		return res;
	}

	/**
	 * The default is pushed first so that it is popped last. For de_AT the pushes are en, de,
	 * de_AT.
	 */
	private static Stack<Locale> getPossibleLocales(Locale loc) {
		Stack<Locale> res=new Stack<Locale>();
		res.push(ServerBundle.getDefaultLocale());
        if (!"".equals(loc.getLanguage())){
            res.push(new Locale(loc.getLanguage()));
        }
        if(!"".equals(loc.getCountry())){
            res.push(new Locale(loc.getLanguage(),loc.getCountry()));
        }
        if(!"".equals(loc.getVariant())){
            res.push(new Locale(loc.getLanguage(),loc.getCountry(),loc.getVariant()));
        }
		return res;
	}

	public synchronized String getString(Locale loc, String pkg, String key, String defaultValue) {
		// A null locale falls back to the JVM default, and a key absent from the resolved package
		// yields defaultValue.
		if (null==loc)
			loc = Locale.getDefault();
		String res = getPackage(loc, pkg).get(key);
		return null==res?defaultValue:res;
	}

	public synchronized String getString(String pkg,String key, String defaultValue) {
		// The locale comes from the current ApiStack api; if it is null, the overload below
		// replaces it with the JVM default.
		Locale loc = ApiStack.getApi().queryIntfImplementor(Locale.class);
		return getString(loc,pkg,key,defaultValue);
	}

	public synchronized Set<Locale> getLocales() {
		if(null == m_locales)
			m_locales = m_bundle.getLocales();
		return m_locales;
	}

	@Override
	public synchronized void registerL10nFile(IL10nFile file, Long id) {
		registerL10nFiles(Arrays.asList(file), id);
	}

	@Override
	public synchronized void registerL10nFiles(List<IL10nFile> files, Long id) {
		m_bundle.registerL10nFiles(files, id);
		// Clearing after delegating ensures that no cache keeps results computed from the old file
		// set.
		clear();
	}

	public synchronized Set<String> getPackages(Locale aloc) {
        // An empty-language locale is cached under the default locale, sharing that entry.
        Locale loc = ServerBundle.getWorkingLocale(aloc); 
		Set<String> res = m_packages.get(loc);
		if (null == res){
			res = m_bundle.getPackages(loc);
			m_packages.put(loc, res);
		}
		return res;
	}


	@Override
	public synchronized <T> T getObject(Locale loc, Class<T> cls) {
		ObjectKey objKey = new ObjectKey();
		// A null locale is resolved from the ApiStack, then from the JVM default.
		if (null==loc){
			loc = ApiStack.queryInterface(Locale.class);
			if(null == loc)
				loc = Locale.getDefault();
		}
		objKey.loc = loc;
		objKey.cls = cls;
		
		T res = (T) m_objects.get(objKey);
		if (null == res){
			try{
				// The class's Java package name selects the localization package. The instance
				// needs a public no-arg constructor, and each public non-static String field gets
				// the value keyed by its name, or null when the key is missing.
				Map<String, String> pkgVals = getPackage(loc,cls.getPackage().getName());
				res = cls.newInstance();
				for(Field field:cls.getFields()){
					if (field.getType().equals(String.class)){
						int modifiers = field.getModifiers();
						if (Modifier.isStatic(modifiers))
							continue;
						if (!Modifier.isPublic(modifiers))
							continue;
						field.set(res, pkgVals.get(field.getName()));
					}
				}
				// The instance is cached per locale and class until the next clear.
				m_objects.put(objKey, res);
			}catch (Exception e) {
				// Any failure in lookup, instantiation or field assignment is passed to
				// ApiAlgs.rethrowException.
				ApiAlgs.rethrowException(e);
			}
		}
		return res;
	}


    @Override
    public int getModificationVersion() {
        return m_modificationVersion;
    }



}

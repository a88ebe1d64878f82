/*
 * Cached localization lookups by locale, package and key, with file registration, a modification
 * counter and clearing. Helper pushes a Locale on ApiStack for code that reads it implicitly.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.server.srvapi.IModeAny;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IServerBundleCache extends IModeAny{

    Map<String, String> getPackage(Locale locale, String key);

    /**
     * The overload without a locale takes it from context rather than an argument.
     */
    String getString(Locale locale, String pkg, String key, String defaultValue);
    
    String getString(String pkg, String key, String defaultValue);

	void registerL10nFile(IL10nFile l10nFile, Long priority);
	void registerL10nFiles(List<IL10nFile> files, Long priority);

	Set<Locale> getLocales();

	@Deprecated
	Set<String> getPackages(Locale loc);
	
	int getModificationVersion();
	
	void clear();
	
	<T>T getObject(Locale loc, Class<T> cls);
	
	public class Helper{
		/**
		 * Pushes a Locale whose language and country are both empty.
		 */
		public static void pushEmptyLocale() {
			pushLocale(new Locale("", ""));
		}
		@SuppressWarnings("unchecked")
		public static void pushLocale(Locale loc) {
			// The Locale is wrapped in a fresh Api and pushed as a whole, so it must be undone
			// with popLocale (popApi), not popInterface.
			Api api = new Api();
			api.setIntfImplementor(Locale.class, loc);
			ApiStack.pushApi(api);			
		}
		public static void popLocale() {
			ApiStack.popApi();
		}
	}	
}

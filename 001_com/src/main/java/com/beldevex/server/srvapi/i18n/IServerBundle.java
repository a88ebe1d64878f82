/*
 * Server-side registry that merges several localization files, each registered with a priority,
 * and answers lookups of values, locales, packages and keys for a given locale and package.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.server.srvapi.IModeAny;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IServerBundle extends IModeAny {

	void registerL10nFile(IL10nFile l10nFile, Long priority);
	void registerL10nFiles(List<IL10nFile> files, Long priority);

	LocValue queryLocValue(Locale loc, String pkg, String key);

	Set<Locale> getLocales();

	Set<String> getPackages(Locale loc);

	Set<String> getKeys(Locale loc, String pkg);


	Map<String, String> localizePackage(Locale loc, String pkg);
	
	IL10nFile getPackageFile(Locale loc, String pkg);
	
	/**
	 * Produces template text for one locale and package.
	 */
	String generateL10nTemplate(Locale loc, String pkg);
}

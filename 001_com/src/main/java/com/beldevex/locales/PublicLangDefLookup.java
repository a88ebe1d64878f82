/*
 * Chooses the id of one installed language definition for a user. lookupLangDef loads every record
 * into a map keyed by id. It then walks the user's locales in order, trying an exact key match and
 * then a language-only match for each, and returns the first hit. With no hit it falls back to the
 * entry named DEFAULT_LANGDEF_NAME, then to the first record read, then to null.
 */
package com.beldevex.locales;

import com.beldevex.commands.IDataRecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PublicLangDefLookup {
	public static String DEFAULT_LANGDEF_NAME = "Default locale";
	
	/**
	 * Whole-key match, ignoring case; HashMap iteration order is unspecified, so if two entries
	 * match, either id may be returned.
	 */
	private static Long lookupKey( String localeKey, HashMap<Long, InstalledLocaleInfo> installedLocales ) {
		for( InstalledLocaleInfo info : installedLocales.values() ) {
			if( localeKey.equalsIgnoreCase( info.getFkey() ) ) {
				return info.getId();
			}
		}
		return null;
	}

	private static Long lookupDefaultLocale( HashMap<Long, InstalledLocaleInfo> installedLocales ) {
		for( InstalledLocaleInfo info : installedLocales.values() ) {
			if( DEFAULT_LANGDEF_NAME.equalsIgnoreCase( info.getName() ) ) {
				return info.getId();
			}
		}
		return null;
	}
	
	private static Long lookupLanguage( String language, HashMap<Long, InstalledLocaleInfo> installedLocales ) {
		for( InstalledLocaleInfo info : installedLocales.values() ) {
			// Compares only the part before the first hyphen, case-sensitively: stored key "en-us"
			// gives "en". A key made only of hyphens splits to an empty array, so the whole key is
			// used.
			String[] parts = info.getFkey().split( "-" );
			String lang = null;
			if( parts.length > 0 ) {
				lang = parts[0];
			} else {
				lang = info.getFkey();
			}
			if( language != null && language.equals( lang ) ) {
				return info.getId();
			}
		}
		return null;
	}

	public static Long lookupLangDef( IDataRecordSet installedLangDefs, List<Locale> userLocales ) {
		HashMap<Long, InstalledLocaleInfo> installedLocales = new HashMap<Long, InstalledLocaleInfo>();
		
		InstalledLocaleInfo firstInfo = null;
		
		// Drains the record set from its current position to its end.
		while( !installedLangDefs.isEof() ) {
			InstalledLocaleInfo info = new InstalledLocaleInfo();
			info.setName( installedLangDefs.fieldByName( "name" ).getAsString() ); //$NON-NLS-1$
			info.setFkey( installedLangDefs.fieldByName( "fkey" ).getAsString() ); //$NON-NLS-1$
			info.setId( installedLangDefs.fieldByName( "id" ).getAsLong() ); //$NON-NLS-1$
			// A repeated id replaces the earlier map entry, while firstInfo still keeps the first
			// record read.
			installedLocales.put( info.getId(), info );
			installedLangDefs.next();
			
			if( firstInfo == null ) {
				firstInfo = info;
			}
		}
		
		// Look for the langDef based on the user's locales
		Long result = null;
		for( Locale userLocale : userLocales ) {
			// Builds a lowercased hyphenated key: Locale("pt", "BR") gives "pt-br", and a locale
			// with a country but no language gives "-br".
			String localeKey = ""; //$NON-NLS-1$
			if( userLocale.getLanguage() != null && !"".equalsIgnoreCase( userLocale.getLanguage() ) ) { //$NON-NLS-1$
				localeKey += userLocale.getLanguage().toLowerCase();
			}
			if( userLocale.getCountry() != null && !"".equalsIgnoreCase( userLocale.getCountry() ) ) { //$NON-NLS-1$
				localeKey += "-" + userLocale.getCountry().toLowerCase(); //$NON-NLS-1$
			}
			if( userLocale.getVariant() != null && !"".equalsIgnoreCase( userLocale.getVariant() ) ) { //$NON-NLS-1$
				localeKey += "-" + userLocale.getVariant().toLowerCase(); //$NON-NLS-1$
			}

			// First, look for the express key match, then by language only
			if( ( result = lookupKey( localeKey, installedLocales ) ) != null ) {
				return result;
			} else if( ( userLocale.getLanguage() != null && !"".equalsIgnoreCase( userLocale.getLanguage() ) ) &&  //$NON-NLS-1$
				( result = lookupLanguage( userLocale.getLanguage(), installedLocales ) ) != null ){
				return result;
			}
		}
		
		// nothing found. Then let's try to find default locale
		Long defaultLocale = lookupDefaultLocale( installedLocales );
		
		if( defaultLocale != null ) {
			return defaultLocale;
		}
		
		// still nothing found. Let's just return the first langdef.
		if( installedLocales.size() > 0 && firstInfo != null ) {
			return firstInfo.getId();
		}
		
		return null;
	}
}

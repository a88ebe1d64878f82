/*
 * Parses localization text into an L10nFile. Lines of the form key=value become entries, blank or
 * #-prefixed lines build the comment attached to the next entry, and @Annotation=value lines
 * switch the current language, country, variant, package or vendor for the entries that follow. A
 * key ending in [] takes its value from the following lines up to a line starting with the given
 * end tag. Values have backslash escapes replaced before storage. The default annotations set in
 * the constructor seed the state for each parse, and parseResource overrides the default package
 * for one parse and then restores it.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.server.srvapi.i18n.IL10nFile.AnnotationKey;
import com.beldevex.utils.ApiAlgs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class L10nFileParser {

	public static final String MESSAGES_RU = "messages_ru.l10n";


	private Map<IL10nFile.AnnotationKey, String> m_defAnnotations;

	public static Locale getDefaultLocale() {
		return IL10nFile.DEFAULT_LOCALE;
	}
	
	
	/**
	 * The escape table maps the character after a backslash to the one emitted: r, n, t and the
	 * backslash itself.
	 */
	public L10nFileParser(Map<IL10nFile.AnnotationKey, String> defAnnotations) {
		m_escapes.put('r', '\r');
		m_escapes.put('n', '\n');
		m_escapes.put('t', '\t');
		m_escapes.put('\\', '\\');
		
		// Without a map, entries default to the qualified package.
		if(null==defAnnotations){
			defAnnotations = new HashMap<IL10nFile.AnnotationKey, String>();
			defAnnotations.put(IL10nFile.AnnotationKey.Package, IL10nFile.PACKAGE_QUALIFIED);
		}
		
		m_defAnnotations = defAnnotations;
		
		if(m_defAnnotations.containsKey(AnnotationKey.Language)){
		}else{
			// When no language is given, language, country and variant all come from
			// DEFAULT_LOCALE, that is en with empty country and variant; the caller's map is
			// modified in place.
			m_defAnnotations.put(AnnotationKey.Language, getDefaultLocale().getLanguage());
			m_defAnnotations.put(AnnotationKey.Country, getDefaultLocale().getCountry());
			m_defAnnotations.put(AnnotationKey.Variant, getDefaultLocale().getVariant());
		}
	}

	public L10nFileParser() {
		// same defaults as a null annotation map
		this(null);
	}

	/**
	 * One entry read by getToken; comment holds the comment lines that preceded it, or null.
	 */
	static class KeyValuePair{
		String key;
		String value;
		String comment;
	}
	
	
	public IL10nFile parseString(String src) {
		try {
			// The string is encoded to UTF-8 bytes and decoded back, so the shared stream parser
			// can be reused.
			return parseStreamReader(new InputStreamReader(new ByteArrayInputStream(src.getBytes("utf-8")), "utf-8"));
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}
	
	public IL10nFile parseStreamReader(InputStreamReader isr) 
	throws Err.EInvalidAnnotationKey, Err.ENoEndOfValuePattern {
		
		L10nFile res = new L10nFile();
		
		BufferedReader reader = new BufferedReader(isr);
		
		//parse annotations to local vars
		String locName = getDefAnotation(AnnotationKey.Language);
		String country = getDefAnotation(AnnotationKey.Country);
		String variant = getDefAnotation(AnnotationKey.Variant);
		Locale loc = createLocale(locName, country, variant);
		String pkg = getDefAnotation(AnnotationKey.Package);
		String vendor = getDefAnotation(AnnotationKey.Vendor);

		String packageComments = null;
		
		KeyValuePair token;
		while(null != (token = getToken(reader))){
			if(token.key.startsWith("@")){
				AnnotationKey annoKey = parseAnnotationKey(token.key);
				// Changing language, country or variant rebuilds the locale, so later entries land
				// in a different section while earlier ones stay put.
				if(annoKey.equals(AnnotationKey.Language)){
					locName = token.value;
					loc = createLocale(locName, country, variant);
				}else if(annoKey.equals(AnnotationKey.Package)){
					pkg = token.value;
					// The package comment stays pending until the first value of this package
					// creates its section; a later @Package before any value replaces it.
					packageComments = token.comment; 
				}else if(annoKey.equals(AnnotationKey.Vendor)){
					vendor = token.value;
				}else if(annoKey.equals(AnnotationKey.Country)){
					country = token.value;
					loc = createLocale(locName, country, variant);
				}else if(annoKey.equals(AnnotationKey.Variant)){
					variant = token.value;
					loc = createLocale(locName, country, variant);
				}
				continue;
			}
			
			LocValue locValue = new LocValue();
			locValue.setValue(processEscapeSymbols(token.value));
			locValue.setVendor(vendor);
			res.addLocValue(loc, pkg, token.key, locValue, token.comment);
			
			// Applied only after addLocValue, since setPackageComment throws when the section is
			// missing.
			if(null!=packageComments){
				res.setPackageComment(loc, pkg, packageComments);
				packageComments = null;
			}
		}
		
		return res;
	}
	
	/**
	 * Filled by the constructor; backslashes followed by a character absent from this table are
	 * dropped.
	 */
	HashMap<Character, Character> m_escapes = new HashMap<Character, Character>();
	/**
	 * Copies text between backslashes and replaces each escape; for the characters a, backslash,
	 * n, b the result is a, newline, b.
	 */
	private String processEscapeSymbols(String value) {
		StringBuffer res = new StringBuffer();
		
		int iFirst = 0;
		int iSymb = 0;
		do{
			iSymb = value.indexOf('\\', iFirst);
			if(-1!=iSymb){
				res.append(value.substring(iFirst, iSymb));
				if(iSymb!=value.length()){
				}
				// A backslash as the last character is kept as a literal backslash.
				if(iSymb==value.length()-1){
					// add escape symbol as user desired
					res.append('\\');
					iFirst = iSymb + 1; 
				}else{
					Character escSymb;
					if(null != (escSymb = m_escapes.get(value.charAt(iSymb+1)))){
						res.append(escSymb);
						iFirst = iSymb + 2;
					}else{
						//unknown escape: backslash dropped, next symbol kept
						iFirst = iSymb + 1; 
					}
				}
			}else{
				//last part of string
				res.append(value.substring(iFirst, value.length()));
			}
		}while(iSymb!=-1);
		return res.toString();
	}


	private AnnotationKey parseAnnotationKey(String key) throws Err.EInvalidAnnotationKey {
		// Drops the leading at-sign; an unknown name such as @language fails with
		// EInvalidAnnotationKey.
		String annoName = key.substring(1);
		try{
			return AnnotationKey.valueOf(annoName);
		}catch(IllegalArgumentException e){
			throw new Err.EInvalidAnnotationKey(annoName);
		}
	}

	private String getDefAnotation(AnnotationKey key) {
		String res = m_defAnnotations.get(key);
		// Missing defaults become empty strings, which build a locale with empty parts.
		return null==res ? "" : res;
	}

	private Locale createLocale(String locName, String country, String variant) {
		return new Locale(locName, country, variant);
	}

	private KeyValuePair getToken(BufferedReader reader) 
	throws Err.ENoEndOfValuePattern{
		KeyValuePair res=null;
		try {
			String comment = null;
			String line;
			while(null!=(line=reader.readLine())){
				line = line.trim();
				// Lines are trimmed first, so indented comments and whitespace-only lines also
				// count; each is added to the comment with a trailing newline.
				if("".equals(line) || line.startsWith("#")){
					String commentLine = line;
					if(null!=comment){
						comment += commentLine;
						comment += '\n';
					}else{
						comment = commentLine;
						comment += '\n';
					}
					continue;
				}
				int delim = line.indexOf('=');
				// Lines without an equals sign are skipped, and the comment gathered so far
				// carries on to the next entry.
				if(-1 == delim) continue;
				
				res = new KeyValuePair();
				
				res.key = line.substring(0, delim).trim();
				// Only the key is trimmed again, so for a = b the value keeps its leading space as
				// " b".
				res.value = line.substring(delim+1);
				// For text[]=END the key becomes text and the value is the raw lines up to the end
				// tag.
				if(res.key.endsWith("[]")){
					res.key = res.key.substring(0, res.key.length()-2);
					String multilineTag = res.value.trim();
					res.value = readMultiline(reader, multilineTag);
				}
				break;
			}//while
			
			// At end of input null is returned and any trailing comment is dropped.
			if(null!=res)	res.comment = comment;
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
		
		return res;
	}
	private String readMultiline(BufferedReader reader, String endTag) throws IOException, Err.ENoEndOfValuePattern {
		StringBuffer res = new StringBuffer();
		String line;
		while(null != (line=reader.readLine())){
			String tag = line.trim();
			// The end tag is matched by prefix on the trimmed line; an empty tag matches the very
			// next line, giving an empty value.
			if(tag.startsWith(endTag)) break;
			res.append(line).append('\n');
		}
		// Reaching end of input without the tag throws ENoEndOfValuePattern.
		if(null==line) throw new Err.ENoEndOfValuePattern(endTag);
		return res.toString();
	}


	public IL10nFile parseResource(Class pkgClass, String resourceName) {
		try {
			// override default package
			String oldDefPkg = m_defAnnotations.put(AnnotationKey.Package, pkgClass.getPackage().getName());
			InputStreamReader isr = null;
			try{
				isr = new InputStreamReader(pkgClass.getResourceAsStream(resourceName), "utf-8");
				return parseStreamReader(isr);
			}finally{
				// restore default package
				m_defAnnotations.put(AnnotationKey.Package, oldDefPkg);
				if(null!=isr) isr.close();
			}
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}


	public IL10nFile parseMessageProperties(Class pkgClass) {
		return parseResource(pkgClass, "messages.properties");
	}
}

/*
 * Merges registered localization files into one lookup. Key, locale and package queries return the
 * union over all files, while a single value comes from the most recently added file that has it.
 * localizePackage builds a key-to-value map by trying each key along a chain from the full locale
 * down to the default English locale. generateL10nTemplate writes a text template in which values
 * missing for the target locale are marked. Registering files under a non-null id first drops
 * every file held under that id, and only the two register methods are synchronized.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ServerBundle implements IServerBundle {
	private List<FileWithId> m_files = new ArrayList<FileWithId>();
	/**
	 * Fallback for locales with an empty language, and always the last entry of the
	 * localizePackage search chain.
	 */
	static Locale m_defaultLocale = new Locale("en");
	
	public static Locale getDefaultLocale(){
		return m_defaultLocale;
	};
	
	/**
	 * A locale with an empty language, such as Locale.ROOT, is mapped to the default locale; any
	 * other locale is returned unchanged.
	 */
	public static Locale getWorkingLocale(Locale aloc){
		if ("".equals(aloc.getLanguage())){
			return getDefaultLocale();
		}
		return aloc;
	};
	
	public Set<String> getKeys(Locale aloc,String pkg) {
		Locale loc = getWorkingLocale(aloc);
		
		Set<String> res;
		// With no files a shared immutable empty set is returned; otherwise a fresh set holds the
		// union of every file's keys.
		if (m_files.isEmpty())
			res = Collections.emptySet();
		else{
			res = new HashSet<String>();
			for (FileWithId file:m_files){
				String pkgName = pkg;
				Map<String, LocValue> lv = file.m_file.getLocValues(loc, pkgName);
				res.addAll(lv.keySet());
			}
		}
		return res;
	}

	
	public Set<Locale> getLocales() {
		Set<Locale> res;
		if (m_files.isEmpty())
			res = Collections.emptySet();
		else{
			res = new HashSet<Locale>();
			for (FileWithId file:m_files){
				res.addAll(file.m_file.getLocales());
			}
		}
		return res;
	}

	
	public Set<String> getPackages(Locale loc) {
		Set<String> res;
		if (m_files.isEmpty())
			res = Collections.emptySet();
		else{
			res = new HashSet<String>();
			for (FileWithId file:m_files)
				res.addAll(file.m_file.getPackages(loc));
		}
		return res;
	}

	/**
	 * Example: fr_CA gives the chain fr_CA, fr, en, while a locale with an empty language gives
	 * just en. Keys are taken only from the default locale, so a key present only in another
	 * locale never appears. A key with no value anywhere in the chain is left out.
	 */
	public Map<String, String> localizePackage(Locale loc, String pkg) {
		HashMap<String, String> res = new HashMap<String, String>();
		ArrayList<Locale> locales = new ArrayList<Locale>();
        if(!"".equals(loc.getVariant())){
            locales.add(new Locale(loc.getLanguage(),loc.getCountry(),loc.getVariant()));
        }
		if(!"".equals(loc.getCountry())){
			locales.add(new Locale(loc.getLanguage(),loc.getCountry()));
		}
		if(!"".equals(loc.getLanguage())){
			locales.add(new Locale(loc.getLanguage()));
		}
		locales.add(m_defaultLocale);

		Set<String> keys = getKeys(m_defaultLocale,pkg);
		Iterator<String> iKey = keys.iterator();
		while(iKey.hasNext()){
			String key = iKey.next();
			Iterator<Locale> iLoc = locales.iterator();
			while(iLoc.hasNext()){
				Locale srchLoc = iLoc.next();
				// The first chain locale holding the key wins, so more specific locales override
				// general ones.
				LocValue locValue = queryLocValue(srchLoc,pkg,key);
				if(null != locValue){
					res.put(key,locValue.m_value);
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Walks the list from its end, so a later registered file overrides an earlier one for the
	 * same key. Returns null when no file has the key.
	 */
	public LocValue queryLocValue(Locale aloc, String pkg, String key) {
		LocValue res = null;
		Locale loc = getWorkingLocale(aloc);
		
		ListIterator<FileWithId> iFile = m_files.listIterator(m_files.size());
		while(iFile.hasPrevious() && null == res){
			FileWithId file = iFile.previous();
			Map<String, LocValue> lv = file.m_file.getLocValues(loc, pkg);
			res = lv.get(key);
		}
		return res;
	}


	/**
	 * Pairs a file with its registration id so that re-registering under that id can remove the
	 * whole group.
	 */
	static class FileWithId {
		private IL10nFile m_file;
		private Long m_id;

		public FileWithId(IL10nFile file, Long id){
			m_file = file;
			m_id = id;
		}
	}

	public synchronized void registerL10nFile(IL10nFile file,Long id) {
		registerL10nFiles(Arrays.asList(file), id);
	}

	public synchronized void registerL10nFiles(List<IL10nFile> files,Long id) {
		// Removing first makes re-registration under the same id a replacement. New files go to
		// the end, giving them priority in queryLocValue. With a null id nothing is removed and
		// files accumulate.
		removeFiles(id);
		for(IL10nFile file:files)
			m_files.add(new FileWithId(file,id));
	}


	private void removeFiles(Long id) {
		if (null == id)
			return;

		for (Iterator<FileWithId> iter = m_files.iterator(); iter.hasNext();) {
			FileWithId element = iter.next();

			if (null != element.m_id && element.m_id.equals(id))
				iter.remove();
		}
	}

	public String generateL10nTemplate(Locale loc, String pkg) {
		return generateL10nTemplate(loc, pkg, true);
	}

	/**
	 * Example: key k, assign "=" and value "a\nb" produce the lines "k[]=*****", "a", "b" and
	 * "*****<<<<<end of value". A single-line value becomes "k=value".
	 */
	public static void addKeyValue(StringBuffer res, String key, String strAssign, String value){
		if (value.contains("\n")){
			String startStopTag = getMultilineStartStopTag(value);
			res.append(key).append("[]").append(strAssign).append(startStopTag).append("\n");
			res.append(value);
			if (!value.endsWith("\n")) 
				res.append('\n');
			res.append(startStopTag+"<<<<<end of value").append('\n');
		}else{
			res.append(key).append(strAssign).append(value).append('\n');
		}
	}
	
	public String generateL10nTemplate(Locale loc, String pkg, 
			boolean addPackageAnnotation) {
		StringBuffer res = new StringBuffer();
		Locale originalLoc = getDefaultLocale();

		int nFiles=0;
		for(IL10nFile pkgFile:getPackageFiles(originalLoc, pkg)){
			nFiles++;
			String pkgComments = pkgFile.getPackageComment(originalLoc, pkg);
			if (null != pkgComments)
				appendComments(res,pkgComments);
			if (1==nFiles && addPackageAnnotation)
				appendComments(res,"@Package="+pkg+"\n");

			List<IL10nFile.Comment> comments = pkgFile.getComments(originalLoc, pkg);
			for(IL10nFile.Comment comment : comments) {
				if ( null != comment.getValue())
					appendComments(res,comment.getValue());
				LocValue lv = queryLocValue(loc, pkg, comment.getKey());
				String strAssign;
				// A key with no value, or an empty one, in the target locale is written with "?="
				// and the default-locale value so that it can be translated.
				if (null == lv || Utils.isEmptyString(lv.getValue())){
					strAssign="?=";
					lv = queryLocValue(getDefaultLocale(), pkg, comment.getKey());
				}else{
					strAssign="="; 
				}
				addKeyValue(res, comment.getKey(), strAssign, lv.m_value);
			}
		}
		return res.toString();
	}

	/**
	 * Starts at five asterisks and adds one until the tag no longer occurs in the value, so the
	 * closing line cannot match value text. A value containing "*****" gets "******".
	 */
	private static String getMultilineStartStopTag(String value) {
		String res = "*****";
		while(value.contains(res))
			res = "*" + res;
		return res;
	}

	private void appendComments(StringBuffer res, String comment) {
		res.append(comment);
	}

	public static class EPackageFileNotFound extends RuntimeException {
		private static final long serialVersionUID = 3011297339890383029L;

		/**
		 * The message is the locale followed by the package in parentheses, for example en(mypkg).
		 */
		public EPackageFileNotFound(Locale loc,String pkg) {
			super(String.format("%s(%s)",loc,pkg));
		}
	}
	
	
	/**
	 * Returns the oldest registered file holding the package; fails through getPackageFiles when
	 * there is none.
	 */
	public IL10nFile getPackageFile(Locale loc, String pkg) {
		return getPackageFiles(loc,pkg).get(0);
	}

	/**
	 * A file counts as holding the package when its comment list for it is non-empty. Results are
	 * in registration order, which is the opposite of queryLocValue's priority. When no file
	 * matches, this throws EFiles.EFileNotFound instead of returning an empty list.
	 */
	public List<IL10nFile> getPackageFiles(Locale loc, String pkg) {
		List<IL10nFile> res = new ArrayList<IL10nFile>();
		for(FileWithId file : m_files){
			if (! file.m_file.getComments(loc, pkg).isEmpty())
				res.add(file.m_file);
		}
		if (res.size()==0)
			throw new EFiles.EFileNotFound(String.format("%s(%s)",loc,pkg));
		return res;
	}

}

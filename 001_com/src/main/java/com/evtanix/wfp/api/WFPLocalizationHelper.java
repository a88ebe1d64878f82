/*
 * Builds localization files for a workflow definition. It walks the WFP element tree to collect
 * names and non-empty descriptions into a key-to-text dictionary, writes that as key=value text
 * under a header, and parses it together with the workflow's string resources and each attached
 * localization into IL10nFile objects in the "qualified" package. Keys are either absolute,
 * starting with the workflow key, or relative to it. generateAllWFPL10nFiles uses absolute keys,
 * while generateWFPLocalizationTemplate uses relative ones and registers the files in a
 * ServerBundle to render a template. All methods are static and share no state.
 */
package com.evtanix.wfp.api;

import static com.beldevex.server.srvapi.i18n.IL10nFile.DEFAULT_LOCALE;
import static com.beldevex.utils.TFUtils.isEmptyString;

import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPBase;
import com.evtanix.wfp.intf.WFPLocalization;
import com.beldevex.server.srvapi.i18n.IL10nFile;
import com.beldevex.server.srvapi.i18n.IL10nFile.AnnotationKey;
import com.beldevex.server.srvapi.i18n.L10nFileParser;
import com.beldevex.server.srvapi.i18n.ServerBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WFPLocalizationHelper {

	
    /**
     * Recursively adds "<qualified key>.name" for every element and "<qualified key>.descr" only
     * when the description is non-empty, then descends into each child of each collection in map
     * iteration order. res is filled in place and also returned. Children are cast to WFPBase, so
     * any other value in a collection throws ClassCastException.
     */
    protected static Map<String, String> generateElementsDictionary(WFPBase base, Map<String, String> res) {
        String key = base.calcQualifiedKey()+".name";
        res.put(key, base.getName());
        if (base.getWikiDescription().length()>0) {
            String descrKey = base.calcQualifiedKey()+".descr";
            res.put(descrKey, base.getWikiDescription());
        }
        for(Map childs : base.ggetCollections().values()) {
            for(Object newChild : childs.values()) {
                generateElementsDictionary((WFPBase)newChild, res);
            }
        }
        return res;
    }

    /**
     * Relative keys drop the workflow key plus its dot from each entry: with key "wf",
     * "wf.statuses.s1.name" becomes "statuses.s1.name" and "wf.name" becomes "name". This relies
     * on wfp having no parent, so that every qualified key starts with its key. The LinkedHashMap
     * keeps traversal order in both forms.
     */
    static public Map<String, String> generateElementsDictionary(WFP wfp, boolean useAbsoluteKeys) {
        Map<String, String> elements = generateElementsDictionary(wfp, new LinkedHashMap<String, String>());
        if(!useAbsoluteKeys) {
            int startFrom = wfp.getKey().length()+1;
            Map<String, String> res = new LinkedHashMap<String,String>();
            for(String key : elements.keySet()) {
                res.put(key.substring(startFrom), elements.get(key));
            }
            return res;
        } else {
            return elements;
        }
    }

    static public void appendLine(StringBuffer res, String line) {
        res.append(line);
        res.append("\n");
    }

    /**
     * Each entry is written through ServerBundle.addKeyValue with "=" as the separator, in the
     * map's iteration order.
     */
    static public StringBuffer dictionaryToString(Map<String,String> dic) {
        StringBuffer res = new StringBuffer();
        for(String key : dic.keySet()) {
            ServerBundle.addKeyValue(res, key, "=", dic.get(key));
        }
        return res;
    }

    /**
     * Tags the parsed text with language and country only when they are non-empty, and always with
     * the "qualified" package. With absolute keys, every key for that locale gets the workflow key
     * and a dot as prefix, which matches generateElementsDictionary(wfp, true).
     */
    static public IL10nFile generateWFPL10nFile(WFP wfp, WFPLocalization wfpLoc, boolean useAbsoluteKeys) {
        Map<AnnotationKey,String> aKeys = new HashMap<AnnotationKey, String>();
        if(!isEmptyString(wfpLoc.getLanguage()))
            aKeys.put(AnnotationKey.Language, wfpLoc.getLanguage());
        if(!isEmptyString(wfpLoc.getCountry()))
            aKeys.put(AnnotationKey.Country, wfpLoc.getCountry());
        aKeys.put(AnnotationKey.Package, "qualified");
        L10nFileParser parser = new L10nFileParser(aKeys);
        IL10nFile res = parser.parseString(wfpLoc.getText());
        if(useAbsoluteKeys) {
            Locale loc = new Locale(wfpLoc.getLanguage(), wfpLoc.getCountry());
            res.addPrefixToKeys(loc, "qualified", wfp.getKey()+".");
        }
        return res;
    }

    /**
     * Default files with relative keys are registered first, then every localization of the
     * workflow, also relative. The bundle then renders the template for loc in the "qualified"
     * package.
     */
    static public String generateWFPLocalizationTemplate(WFP wfp, Locale loc) {
        List<IL10nFile> def = generateDefaultWFPL10nFiles(wfp, false);
        ServerBundle sb = new ServerBundle();
        sb.registerL10nFiles(def, null);
        for(WFPLocalization wfpLoc : wfp.getLocalizations()) {
            IL10nFile wfpLocFile = generateWFPL10nFile(wfp, wfpLoc, false);
            sb.registerL10nFile(wfpLocFile, null);
        }
        return sb.generateL10nTemplate(loc, "qualified", false);
    }

    /**
     * Always returns two files, in order: the elements dictionary behind a header showing the
     * workflow key and name, then the parsed string resources. Both are parsed without a locale,
     * so their values are read below under DEFAULT_LOCALE.
     */
    static public List<IL10nFile> generateDefaultWFPL10nFiles(WFP wfp, boolean useAbsoluteKeys) {
        List<IL10nFile> res = new ArrayList<IL10nFile>();
        StringBuffer dict = new StringBuffer();
        appendLine(dict, "# ======================================================================================");
        appendLine(dict,"#");
        appendLine(dict,"#      WFP Elements Dictionary");
        appendLine(dict,"#        key ="+wfp.getKey());
        appendLine(dict,"#        name="+wfp.getName());
        appendLine(dict,"#");
        appendLine(dict,"# ======================================================================================");
        dict.append(dictionaryToString(generateElementsDictionary(wfp, useAbsoluteKeys)));
        IL10nFile elementsFile = parseQualifiedString(dict.toString(), null);
        res.add(elementsFile);

        // The resources file is added even when it is empty; only a non-empty one gets prefixed
        // keys and a section comment.
        IL10nFile resourcesFile = parseQualifiedString(wfp.getStringResources(), null);
        if(resourcesFile.getLocValues(DEFAULT_LOCALE, "qualified").size()>0) {
            if(useAbsoluteKeys) {
                // With key "wf", a resource "title" becomes "wf.stringResources.title"; the
                // relative branch gives "stringResources.title".
                resourcesFile.addPrefixToKeys(DEFAULT_LOCALE, "qualified", wfp.getKey()+"."+"stringResources"+".");
            } else {
                resourcesFile.addPrefixToKeys(DEFAULT_LOCALE, "qualified", "stringResources.");
            }
            StringBuffer comment = new StringBuffer();
            appendLine(comment, "");
            appendLine(comment,"# ======================================================================================");
            appendLine(comment,"#");
            appendLine(comment,"#      String Resources");
            appendLine(comment,"#");
            appendLine(comment,"# ======================================================================================");
            resourcesFile.setPackageComment(DEFAULT_LOCALE, "qualified", comment.toString());
        }
        res.add(resourcesFile);
        return res;
    }

    /**
     * Always sets the "qualified" package, and sets language and country only when loc is given;
     * with null loc the parser's own defaults apply.
     */
    static public IL10nFile parseQualifiedString(String src, Locale loc) {
        Map<AnnotationKey,String> defAnnotations = new LinkedHashMap<AnnotationKey,String>();
        defAnnotations.put(AnnotationKey.Package, "qualified");
        if(null!=loc) {
            defAnnotations.put(AnnotationKey.Language, loc.getLanguage());
            defAnnotations.put(AnnotationKey.Country, loc.getCountry());
        }
        L10nFileParser parser = new L10nFileParser(defAnnotations);
        IL10nFile file = parser.parseString(src);
        return file;
    }

    /**
     * Appends one absolute-key file per localization to the list returned by
     * generateDefaultWFPL10nFiles, so every key in the result shares the workflow key as prefix.
     */
    static public List<IL10nFile> generateAllWFPL10nFiles(WFP wfp) {
    	List<IL10nFile> files = generateDefaultWFPL10nFiles(wfp, true);
        for(WFPLocalization wfpLoc : wfp.getLocalizations()) {
            IL10nFile lf = generateWFPL10nFile(wfp, wfpLoc, true);
            files.add(lf);
        }
        return files;
    }

}

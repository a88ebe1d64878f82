/*
 * Helpers that turn an incoming HTTP request into collection-view requests against the server and
 * post-process the answers. Locale resolution runs from the tflocale cookie and the
 * Accept-Language header through getUserLocaleStrings, getUserLocales and getUserPreferredLocale.
 * The resolved locale feeds both the positional language arguments of localization targets and the
 * string dictionaries built by getLocalizedPkg, getDictionary and addPluginStrings. Most server
 * calls build a CollectionViewRequest, pass it with the request and context to
 * ServerInstance.executeOperation, and read the LongListResponse, often through
 * LongListDataRecordSet. collectionView is the main entry for GWT clients: it decodes, enriches,
 * runs and re-encodes a request, and retries while the data source reports it is not ready.
 */
package com.beldevex.services.util;

import com.evtanix.datasets.IPKDataset;
import com.evtanix.datasets.PKDatasetDataRequest;
import com.evtanix.datasets.PKEPDatasets;
import com.evtanix.macros.IPKMacro;
import com.evtanix.macros.IPKMacroCategory;
import com.evtanix.macros.PKEPMacroCategories;
import com.evtanix.macros.PKEPMacros;
import com.evtanix.projecttemplates.IPKProjectTemplate;
import com.evtanix.projecttemplates.PKEPProjectTemplates;
import com.evtanix.treenodes.IPKPersonalSectionTreeNode;
import com.evtanix.treenodes.PKEPPersonalSectionTreeNodes;
import com.beldevex.commands.LocalizedException;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.dom.EWikiError;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.services.reports.ProjectOverviewUtils;
import com.beldevex.services.server.gwt.GwtStructCodec;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.wiki.WikiParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * All members are static and the class has no fields, so each call depends only on its arguments
 * and on the server reached through the context.
 */
public class RequestUtils {

    /**
     * Only these three kernel targets take language, country and variant arguments; for any other
     * target the addLangArguments overloads leave the request untouched.
     */
    private static boolean requiresLangArgs(String aTarget) {
        return  "com.beldevex.server.plugins.kernel.cd.AvailableLocalizations".equals(aTarget) ||
                "com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales".equals(aTarget) ||
                "com.beldevex.server.plugins.kernel.cd.LocalizedPackage".equals(aTarget); 
    }

    /**
     * Defaults the package argument to the web client package; that argument is only sent when the
     * target is the LocalizedPackage dataset.
     */
    public static void addLangArguments(HttpServletRequest req, CollectionViewRequest apiRequest, String target)
    {
        addLangArguments(req, apiRequest, target, "com.beldevex.server.plugins.webclient");
    }

    /**
     * The target check comes first, so cookie and header parsing are skipped for requests that
     * don't need them. getUserPreferredLocale never returns null, so this path always hands a real
     * locale to the next overload.
     */
    public static void addLangArguments(HttpServletRequest req, CollectionViewRequest apiRequest, String target, String aPackage)
    {
        if (!requiresLangArgs(target))
            return;
        Locale locale = getUserPreferredLocale(req, true);
        addLangArguments(locale, apiRequest, target, aPackage);
    }
    
    /**
     * Appends positional arguments after any the caller already added: language, country, variant,
     * and for LocalizedPackage the package name as a fourth. Example: Locale("de","AT") gives
     * "de","AT",""; for LocalizedPackage with package p, p follows. A null locale falls back to
     * "en","","".
     */
    public static void addLangArguments(Locale aLocale, CollectionViewRequest apiRequest, String target, String aPackage)
    {
        if (!requiresLangArgs(target))
            return;
        Locale locale = aLocale;
        if (null != locale)
        {
            apiRequest.getArgs().add(locale.getLanguage());
            apiRequest.getArgs().add(locale.getCountry());
            apiRequest.getArgs().add(locale.getVariant());
        } else
        {
            apiRequest.getArgs().add("en");
            apiRequest.getArgs().add("");
            apiRequest.getArgs().add("");
        }

        
        if("com.beldevex.server.plugins.kernel.cd.LocalizedPackage".equals(target)){
            apiRequest.getArgs().add(aPackage);
        }
        
    }


    /**
     * Chooses the decoder from the CLOB's MIME type, compared case-insensitively: text/xml is read
     * as a serialized wiki DOM, and anything else is parsed as wiki markup. In the markup path the
     * DOMGenerator is registered as a listener before parsing, so it can build the ticket from the
     * parse events. A parse error is rethrown unchecked as RuntimeException.
     */
    public static TicketDef getTicketFromCLOB(CLOBValue clobVal) {
        if ("text/xml".equalsIgnoreCase(clobVal.getMimeType())) {
            WikiDOMDeserializer deserializer = new WikiDOMDeserializer();
            return deserializer.deserialize(clobVal.getValue());
        }
        WikiParser parser = new WikiParser();
        DOMGenerator domGenerator = new DOMGenerator();
        parser.registerListener(domGenerator);
        try {
            parser.parse(clobVal.getValue());
            return domGenerator.getTicket();
        } catch (EWikiError e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The first entry wins, so a locale from the tflocale cookie takes precedence over every
     * Accept-Language entry. When neither source yields anything it falls back to "en", so the
     * result is never null.
     */
    public static Locale getUserPreferredLocale(HttpServletRequest req, boolean aFromCookie) {
        Locale [] locales = getUserLocales(req, aFromCookie);
        if (0 < locales.length) {
            return locales[0];
        }
        return new Locale("en");
    }

    public static ArrayList<String> getUserLocaleStrings(HttpServletRequest req, boolean aFromCookie) {
        return getUserLocaleStrings(req, aFromCookie, "tflocale");
    }
    
    /**
     * Builds an ordered list: at most one entry from the named cookie (only the first cookie with
     * that name is used), then every tag from Accept-Language in header order.
     */
    public static ArrayList<String> getUserLocaleStrings(HttpServletRequest req, boolean aFromCookie, String cookieName) {
        ArrayList<String> res = new ArrayList<String>();
        
        if (aFromCookie) {
            Cookie[]  cookies = req.getCookies();
            if (cookies != null)
            {
                for(int i=0; i<cookies.length; i++)
                {
                    if(cookieName.equals(cookies[i].getName()))
                    {
                        String key = null;
                        try {
                            // The value is URL-decoded once; the replacements below catch a colon
                            // that was encoded twice, so "x%253Ade" decodes to "x%3Ade" and then
                            // becomes "x:de".
                            key = URLDecoder.decode(cookies[i].getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        if (key.indexOf("%3A") > -1) 
                            key = key.replace("%3A", ":");
                        if (key.indexOf("%3a") > -1) 
                            key = key.replace("%3a", ":");
                       
                        // When a colon is present, only the second colon-separated part is kept:
                        // "x:de" yields "de", while "x:" splits to a single part and becomes "en".
                        // A value without a colon is used whole.
                        if (key.indexOf(":") > -1) {
                            String [] parts = key.split(":");
                            if (parts.length > 1) {
                                key = parts[1];    
                            } else {
                                key = "en";    
                            }
                        }

                        // An empty cookie value also maps to "en", so the cookie never contributes
                        // an empty key.
                        if ("".equals(key))
                        {
                            key = "en";
                        }
                        
                        res.add(key);
                        break;
                    }
                }  
            }
        }
        // Runs whether or not a cookie matched, and also when aFromCookie is false, so header
        // languages always follow any cookie entry.
        parseAcceptLanguageHdr(req.getHeader("Accept-Language"), res);
        return res;
    }

    /**
     * Parses an Accept-Language header and adds the found language tags to res.
     */
    public static void parseAcceptLanguageHdr(String langs, ArrayList<String> res)
    {
        // A missing header adds nothing to res.
        if(null==langs){ return; }
        
        // Each match is a comma-joined run of language tags with an optional ;q= weight. Example:
        // "en-US,en;q=0.9" matches as one run; the weight is cut off at ';' and the rest splits
        // into "en-us" and "en". Weights are dropped rather than used for ordering, so tags keep
        // header order. Every part needs at least two letters, so a "*" entry produces nothing.
        Pattern accFullp = Pattern.compile("([a-zA-Z]{2,}\\,?(-[a-zA-Z]{2,})?\\,?)+\\s*(;\\s*q\\s*=\\s*(1|0\\.[0-9]+))?");
        Matcher m = accFullp.matcher(langs);
        while(m.find()){
            String acc = m.group();
            if (-1 != acc.indexOf(';')){
                acc = acc.substring(0,acc.indexOf(';'));
            }
            String [] parts = acc.split(",");
            for (int i = 0; i < parts.length; i++) 
            {
                res.add(parts[i].toLowerCase());
            }
        }
    }
    
 
    /**
     * Uses the default "tflocale" cookie name.
     */
    public static Locale[] getUserLocales(HttpServletRequest req, boolean aFromCookie) {
        return getUserLocales(req, aFromCookie, "tflocale");
    }

    /**
     * Splits on '-' into language, country and variant in that order; any parts beyond the third
     * are ignored. Example: "de-at" builds Locale("de","at",""), and "en" builds
     * Locale("en","","").
     */
    public static Locale getLocaleByKey(String key) {
        String lang = "";
        String country = "";
        String variant = "";

        String [] parts = key.split("-");
        
        if (parts.length > 0) {
            lang = parts[0];
        }
        
        if (parts.length > 1) {
            country = parts[1];
        }
        
        if (parts.length > 2) {
            variant = parts[2];
        }
        
        if(lang != null) 
            return new Locale(lang, country, variant);
        return new Locale("en");
    }

    /**
     * Converts each non-null locale string to a Locale, keeping the cookie-first, header-order
     * sequence. The array is empty only when aFromCookie is false or no cookie matched, and the
     * header supplies no tag.
     */
    public static Locale[] getUserLocales(HttpServletRequest req, boolean aFromCookie, String cookieName) {
        ArrayList<String> localeStrings = getUserLocaleStrings (req, aFromCookie, cookieName);
        ArrayList<Locale> localeList = new ArrayList<Locale>();
        for (int i=0; i<localeStrings.size(); i++)
            if (localeStrings.get(i)!=null)
                localeList.add(getLocaleByKey(localeStrings.get(i)));
        
        Locale[] retLocales = new Locale[localeList.size()];
        for (int i=0; i<localeList.size(); i++)
            retLocales[i] = localeList.get(i);
        
        return retLocales;
    }
    
    /**
     * Looks up the project, parent and file type of file aId through the FileSection dataset,
     * passing the id as the parent id. Only the first returned row is read. No row gives null
     * rather than an exception, so callers must check the result.
     */
    static public GeneralFileInfo getFileGeneralInfo(
            HttpServletRequest aReq,
            ServletContext aContext,
            AuthScheme scheme,
            Long aId
            ) throws GwtEAuth, GwtServerException{

        CollectionViewRequest apiRequest = new CollectionViewRequest();
        apiRequest.setScheme(scheme);
        
        apiRequest.getColumns().add("project_id");
        apiRequest.getColumns().add("parent_id");
        apiRequest.getColumns().add("filetype");
        
        apiRequest.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
        apiRequest.setParentId(aId);
        
        Object resultObj = ServerInstance.executeOperation(aReq, aContext, new CollectionViewRequestHandler(),apiRequest);

        LongListResponse listResponse = (LongListResponse) resultObj;
        LongListDataRecordSet rows = new LongListDataRecordSet(listResponse);
        
        if(rows.isEof()) return null;
        
        GeneralFileInfo fileInfo = new GeneralFileInfo();
        fileInfo.projectId = new Long(rows.fieldByName("project_id").getAsLong());
        fileInfo.parentId = new Long(rows.fieldByName("parent_id").getAsLong());
        fileInfo.filetype = rows.fieldByName("filetype").getAsString();

        return fileInfo;
    }
    
    /**
     * Asks the workflow-package dataset to attach an icon to package aId; icon and iconType are
     * sent as positional arguments in that order. The call succeeds only if the first row's result
     * column equals "ok", ignoring case. An empty answer or any other text raises
     * RuntimeException, and in the second case the message carries the returned text.
     */
    static public void addWorkflowPkgIcon(
            HttpServletRequest aReq,
            ServletContext aContext,
            AuthScheme scheme,
            Long aId,
            String icon,
            String iconType
            ) throws GwtEAuth, GwtServerException{
        
        CollectionViewRequest apiRequest = new CollectionViewRequest();
        apiRequest.setScheme(scheme);
        
        apiRequest.setTarget("com.evtanix.wfp.CDWfpAddIcon");
        apiRequest.setParentId(aId);
        apiRequest.getArgs().add(icon);
        apiRequest.getArgs().add(iconType);
        apiRequest.getColumns().add("result");
        
        
        Object resultObj = ServerInstance.executeOperation(aReq, aContext, new CollectionViewRequestHandler(),apiRequest);

        LongListResponse listResponse = (LongListResponse) resultObj;
        LongListDataRecordSet rows = new LongListDataRecordSet(listResponse);
        
        if(rows.isEof()) throw new RuntimeException("Unable to add icon");
        
        String result = rows.fieldByName("result").getAsString();
        if(!"ok".equalsIgnoreCase(result)) throw new RuntimeException("Unable to add icon: "+result);
        
    }

    /**
     * Fetches every key/value pair of one localization package. With forceLocale null, the locale
     * is resolved from the request's cookie and headers; otherwise the forced one is sent. Rows
     * are read until the record set is exhausted, and a key repeated in the response keeps its
     * last value. Date format symbols for the request's preferred locale are then merged into the
     * same map.
     */
    public static HashMap<String, String> getLocalizedPkg(AuthScheme scheme ,String pkg, HttpServletRequest aReq, ServletContext aContext, Locale forceLocale) throws GwtEAuth, GwtServerException {
        
        CollectionViewRequestHandler cvrh = new CollectionViewRequestHandler();
        CollectionViewRequest apiRequest;
        apiRequest = new CollectionViewRequest();
        apiRequest.setTarget("com.beldevex.server.plugins.kernel.cd.LocalizedPackage");
        // Like every other custom-dataset request here, it names a parent; only the system user
        // may leave it out.
        apiRequest.setParentId(FileConstants.ID_DB_ROOT);
        apiRequest.setScheme(scheme);
        apiRequest.getColumns().add("key");
        apiRequest.getColumns().add("value");

        if (null == forceLocale) {
            // The target here is always LocalizedPackage, so both branches append the three locale
            // parts followed by pkg.
            RequestUtils.addLangArguments(aReq, apiRequest, apiRequest.getTarget(), pkg);
        } else {
            RequestUtils.addLangArguments(forceLocale, apiRequest, apiRequest.getTarget(), pkg);
        }
        
        
        LongListResponse gwtLongListResponse = (LongListResponse) ServerInstance.executeOperation(aReq, aContext, cvrh, apiRequest);
        LongListDataRecordSet rows = new LongListDataRecordSet(gwtLongListResponse);
        
        HashMap<String, String> strings  = new HashMap<String, String>();
        while(!rows.isEof())
        {
            strings.put(rows.fieldByName("key").getAsString(), rows.fieldByName("value").getAsString());
            rows.next();
        }
        DictionaryUtils.addDateFormatSymbols(strings, getUserPreferredLocale(aReq, true)); 
        return strings;
    }
    
    /**
     * Collects the web client package, the "qualified" package and all plugin packages into one
     * LocaleStrings keyed by package name. Each package costs a separate server request.
     */
    static public LocaleStrings getDictionary(AuthScheme scheme, HttpServletRequest aReq, ServletContext aContext, Locale forceLocale) throws GwtEAuth, GwtServerException
    {
        
        LocaleStrings wr = new LocaleStrings();
        
        wr.getStrings().put("com.beldevex.server.plugins.webclient", getLocalizedPkg(scheme, "com.beldevex.server.plugins.webclient", aReq, aContext, forceLocale));
        
        wr.getStrings().put("qualified", getLocalizedPkg(scheme, "qualified", aReq, aContext, forceLocale));
        
        addPluginStrings(wr, scheme, aReq, aContext, forceLocale);
        
        return wr;
    }

    /**
     * Same dictionary, with the locale taken from the request's cookie and headers.
     */
    static public LocaleStrings getDictionary(AuthScheme scheme, HttpServletRequest aReq, ServletContext aContext) throws GwtEAuth, GwtServerException
    {
        return getDictionary(scheme, aReq, aContext, null);
    }
    
    /**
     * Gathers the distinct Java package names of the instances registered at five extension points
     * (macro categories, macros, datasets, personal-section tree nodes and project templates),
     * keeping first-seen order. It then loads one localization package per name, so several
     * extensions from the same package cause only one request. getInstance is called on every
     * extension just to read its class.
     */
    static public void addPluginStrings(LocaleStrings retVal,AuthScheme scheme, HttpServletRequest aReq, ServletContext aContext, Locale forceLocale) throws GwtEAuth, GwtServerException
    {
        Server server = ServerInstance.getServerInstance(aContext).getServer();
        ArrayList<String> pkgs = new ArrayList<String>();
        
        PKEPMacroCategories epc = (PKEPMacroCategories)server.getExtensionPoint(PKEPMacroCategories.class);
        Collection<IPKExtension> macexts = epc.getExtensions().values();
        for (IPKExtension iExtension : macexts) {
            
            IPKMacroCategory mcat = (IPKMacroCategory)iExtension.getInstance();
            String pkg = mcat.getClass().getPackage().getName();
            if (!pkgs.contains(pkg))
            {
                pkgs.add(pkg);
            }
        }
        PKEPMacros epmac = (PKEPMacros)server.getExtensionPoint(PKEPMacros.class);
        Collection<IPKExtension> mex = epmac.getExtensions().values();
        for (IPKExtension iExtension : mex) {
            IPKMacro imac = (IPKMacro)iExtension.getInstance();
            String pkg = imac.getClass().getPackage().getName();
            if (!pkgs.contains(pkg))
            {
                pkgs.add(pkg);
            }
        }
        PKEPDatasets eds = (PKEPDatasets)server.getExtensionPoint(PKEPDatasets.class);
        Collection<IPKExtension> ex = eds.getExtensions().values();
        for (IPKExtension iExtension : ex) {
            IPKDataset ids = (IPKDataset)iExtension.getInstance();
            String pkg = ids.getClass().getPackage().getName();
            if (!pkgs.contains(pkg))
            {
                pkgs.add(pkg);
            }
        }
        PKEPPersonalSectionTreeNodes epsn = (PKEPPersonalSectionTreeNodes)server.getExtensionPoint(PKEPPersonalSectionTreeNodes.class);
        Collection<IPKExtension> esn = epsn.getExtensions().values();
        for (IPKExtension iExtension : esn) {
            IPKPersonalSectionTreeNode opsn = (IPKPersonalSectionTreeNode)iExtension.getInstance();
            String pkg = opsn.getClass().getPackage().getName();
            if (!pkgs.contains(pkg))
            {
                pkgs.add(pkg);
            }
        }
        PKEPProjectTemplates epp = (PKEPProjectTemplates)server.getExtensionPoint(PKEPProjectTemplates.class);
        Collection<IPKExtension> exp = epp.getExtensions().values();
        for (IPKExtension iExtension : exp) {
            IPKProjectTemplate itmpl = (IPKProjectTemplate)iExtension.getInstance();
            String pkg = itmpl.getClass().getPackage().getName();
            if (!pkgs.contains(pkg))
            {
                pkgs.add(pkg);
            }
        }

        
        // Entries go into the map passed in, so a package name already present there is replaced
        // by the newly loaded strings.
        for(String p: pkgs)
        {
            retVal.getStrings().put(p, getLocalizedPkg(scheme, p, aReq, aContext, forceLocale));
        }
    }
    
    
    /**
     * Builds a field function request that pairs the source column idColumn with the result column
     * resultColumn for the LFileName kernel function. The three makeff helpers differ only in the
     * function name they set.
     */
    static public FieldFunctionRequest makeffName(String idColumn, String resultColumn){
        FieldFunctionRequest res = new FieldFunctionRequest();
        res.setFieldName(idColumn);
        res.setFunctionName("com.beldevex.server.plugins.kernel.ff.LFileName");
        res.setResultName(resultColumn);
        return res;
    }

    /**
     * Same pairing as makeffName, for the UserSignature kernel function.
     */
    static public FieldFunctionRequest makeffUserSignature(String idColumn, String resultColumn){
        FieldFunctionRequest res = new FieldFunctionRequest();
        res.setFieldName(idColumn);
        res.setFunctionName("com.beldevex.server.plugins.kernel.ff.UserSignature");
        res.setResultName(resultColumn);
        return res;
    }

    /**
     * Same pairing as makeffName, for the FileModified kernel function.
     */
    static public FieldFunctionRequest makeffFileModified(String idColumn, String resultColumn){
        FieldFunctionRequest res = new FieldFunctionRequest();
        res.setFieldName(idColumn);
        res.setFunctionName("com.beldevex.server.plugins.kernel.ff.FileModified");
        res.setResultName(resultColumn);
        return res;
    }
    
    /**
     * Sets Last-Modified and throws FileNotModified when the client's copy is current. Example: a
     * modtime of 1500 ms is truncated to 1000, and an If-Modified-Since of 1000 is not earlier, so
     * the exception is thrown. Last-Modified is added before the check, so it is already on the
     * response when FileNotModified propagates.
     */
    public static void doModificationHeaders(long modtime, HttpServletRequest req, HttpServletResponse resp) throws FileNotModified
    {
        // There is a problem with RFC 822 as regards dates: it can only specify
        // dates at  second granularity. So we need to zap the millisecond component
        // of  the date we supply to the client, lest it appear to them that the
        // Last-Modified  value is actually in the future! Note that when we
        // receive
        // If-Modified-Since, it will always have no millisecond component (as it
        // will  be in RFC 822 format). That's why we truncate the value we get
        // when  comparing.

        // Get rid of millisecond component.
        modtime = (modtime / 1000) * 1000;

        resp.addDateHeader("Last-Modified", modtime);

        // The getDateHeader method returns a Unix time (milliseconds since
        // 1970). The Date object constructor also takes a Unix time.
        long ims_unix = req.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent, so only a present, positive date is
        // compared.
        if (ims_unix > 0) {
            java.util.Date ims = new java.util.Date(ims_unix);
            java.util.Date mod = new java.util.Date(modtime);
            // Equal times count as not modified; only a strictly later modification lets the
            // request continue.
            if (!(mod.after(ims))) {
                // If "If-Modified-Since" is greater or equal to
                // "Last-Modified", stop servicing the request
                throw new FileNotModified();
            }
        }
    }

    /**
     * Returns the value of the first cookie, in the order the container supplies them, whose name
     * is any of the three session names; no name has priority over another. Returns null when
     * there are no cookies or none matches.
     */
    static public String getSessionFromCookies(HttpServletRequest aReq)
    {
        Cookie[]  cookies = aReq.getCookies();

        if (cookies != null)
            for(int i=0; i<cookies.length; i++)
            {
                if("sid".equals(cookies[i].getName()))
                    return cookies[i].getValue();
                if("current_session".equals(cookies[i].getName()))
                    return cookies[i].getValue();
                if("com.beldevex.session.session_id".equals(cookies[i].getName()))
                    return cookies[i].getValue();
            }
        return null;
    }


    /**
     * A session cookie yields a session-based scheme; without one, the request runs as user
     * "Guest" with an empty password.
     */
    public static AuthScheme getSchemeForRequest(HttpServletRequest aRequest) {
        String sessionId = RequestUtils.getSessionFromCookies(aRequest);
        if (null != sessionId) {
            SessionAuthScheme scheme = new SessionAuthScheme();
            scheme.setSession(sessionId);
            return scheme;
        }

        PlainAuthScheme scheme = new PlainAuthScheme();
        scheme.setUserName("Guest");
        scheme.setPassword("");
        return scheme;
    }

    /**
     * Ids below 10000 are read with the database root as parent. For larger ids the parent is
     * looked up first, and a missing file raises "Report not found". The report's descr field from
     * the FTReport target is then decoded by GwtStructCodec and must be a GwtTicketDef; otherwise
     * a RuntimeException names the decoded class.
     */
    static public TicketDef readReport(ServletContext context, HttpServletRequest aRequest, AuthScheme scheme, Long aReportId) throws GwtEAuth, GwtServerException
    {
        Long guid = new Long(FileConstants.ID_DB_ROOT);
        
        if(aReportId >= 10000)
        {
            GeneralFileInfo info = getFileGeneralInfo(aRequest, context, scheme, aReportId);
            if(info==null) throw new RuntimeException("Report not found: "+aReportId);
            guid = info.parentId;
        }

        Object obj_reportBinary = readField(context, aRequest, scheme, aReportId, guid, "com.beldevex.server.plugins.kernel.files.FTReport", "descr");
        if(obj_reportBinary==null) throw new RuntimeException("Report not found: "+aReportId);
        GwtVariant variantReport = new GwtStructCodec(context).createVariant(obj_reportBinary); 
        if(!(variantReport instanceof GwtTicketDef)) throw new RuntimeException("Unknown report type: "+variantReport.getClass().toString());
        
        TicketDef originalReport = ((GwtTicketDef)variantReport).getValue();
        return originalReport;
    }
    
    /**
     * Reads one column of file idFile from target: the request sets setParentOf to the file id and
     * filters where id equals it. Because only one column is requested, the first element of the
     * flat value list is that column of the first row. An empty list gives null.
     */
    static public Object readField(ServletContext context, HttpServletRequest aRequest, AuthScheme scheme, Long idFile, Long idParent, String target, String fieldName) throws GwtServerException, GwtEAuth{
        CollectionViewRequest apiRequest;

        apiRequest = new CollectionViewRequest();
        apiRequest.setScheme(scheme);

        apiRequest.getColumns().add(fieldName);

        apiRequest.setTarget(target);
        apiRequest.setParentOf(idFile);
        
        apiRequest.getWhere().put("id", idFile);
        
        Object resultObj = ServerInstance.executeOperation(aRequest, context, new CollectionViewRequestHandler(),apiRequest);

        LongListResponse listResponse = (LongListResponse) resultObj;
        
        return (listResponse.getValues().size()>0) ? listResponse.getValues().get(0) : null; 
    }

    /**
     * Renders the list response as CSV, with labels from the full dictionary and the request's
     * preferred locale, stores the text in the HTTP session and returns the session attribute key.
     * The key joins the current time in milliseconds and a random double with ':', and the CSV can
     * only be fetched from that same session. Building the dictionary issues one localization
     * request per package.
     */
    private static String createExportFromList( 
            ServletContext aContext,
            HttpServletRequest aRequest,
            CollectionViewRequest apiRequest, 
            LongListResponse gwtLongListResponse
            ) throws GwtEAuth, GwtServerException
    {
        Locale fl = getUserPreferredLocale(aRequest, true);
        LocaleStrings dict = RequestUtils.getDictionary(apiRequest.getScheme(), aRequest, aContext);
        HashMapDictionary dictionary = new HashMapDictionary(dict);
        
        ProjectOverviewUtils utils = new ProjectOverviewUtils(dictionary, fl);
        
        String csv = utils.generateCSV(gwtLongListResponse, apiRequest);
        
        String guid = String.valueOf(System.currentTimeMillis())+":"+String.valueOf(Math.random()); 
        aRequest.getSession().setAttribute(guid, csv);
        
        return guid;
    }

    /**
     * Maps each registered dataset's metadata name to its metadata; if two datasets share a name,
     * the later one in extension order replaces the earlier. A GwtServerException while reaching
     * the server is rethrown unchecked.
     */
    public static HashMap<String, DatasetMetadata> getDatasets(ServletContext aContext) {
        HashMap<String, DatasetMetadata> map = null;
        try {
            map = new HashMap<String, DatasetMetadata>();
            Server server = ServerInstance.getServerInstance(aContext).getServer();
            PKEPDatasets eds = (PKEPDatasets)server.getExtensionPoint(PKEPDatasets.class);
            Collection<IPKExtension> ex = eds.getExtensions().values();
            for (IPKExtension iExtension : ex) {
                IPKDataset ids = (IPKDataset)iExtension.getInstance();
                map.put(ids.getMetadata().getName(), ids.getMetadata());
            }
        } catch (GwtServerException e) {
            throw new RuntimeException(e);
        }
        return map;
    }
    
    /**
     * Finds the dataset whose metadata name equals the requested one, ignoring case, and takes the
     * first match. If no dataset matches, it raises GwtServerException "Dataset not registered".
     */
    public static GwtGetDatasetResponse getDataset(ServletContext aContext, HttpServletRequest aRequest, GwtGetDatasetRequest gwtRequest) throws GwtEAuth, GwtServerException{
        GwtStructCodec codec = new GwtStructCodec(aContext);
        GwtGetDatasetResponse gwtResp = new GwtGetDatasetResponse();
        Server server = ServerInstance.getServerInstance(aContext).getServer();
        PKEPDatasets eds = (PKEPDatasets)server.getExtensionPoint(PKEPDatasets.class);
        
        String datasetName = gwtRequest.getParams().getDatasetName().toLowerCase();
        
        IPKDataset ids = null;
        Collection<IPKExtension> ex = eds.getExtensions().values();
        for (IPKExtension iExtension : ex) {
            IPKDataset ids2 = (IPKDataset)iExtension.getInstance();
            if (datasetName.equalsIgnoreCase(ids2.getMetadata().getName())) {
                ids = ids2;
                break;
            }
        }
        
        if (ids != null) {
            Locale fl = getUserPreferredLocale(aRequest, true);
            String pkgName =  ids.getClass().getPackage().getName();
            AuthScheme scheme = codec.decodeScheme(gwtRequest.getScheme());
            // The dataset's own localization package is loaded before the call, so a
            // LocalizedException key can be translated below.
            HashMap<String, String> resources = RequestUtils.getLocalizedPkg(scheme, pkgName, aRequest, aContext, fl);

            PKDatasetDataRequest dataRequest = new PKDatasetDataRequest();
            dataRequest.setServer(server);
            dataRequest.setLocale(fl);
            dataRequest.setParams(gwtRequest.getParams());
            dataRequest.setDistinctFieldName(gwtRequest.getDistinctFieldName());
            dataRequest.setAuthScheme(scheme);
            
            // Locking the server object makes dataset fetches through this method run one at a
            // time per server, and keeps the pushed Api on top of ApiStack for the whole getData
            // call. The finally block pops it even on failure, so the stack stays balanced.
            synchronized (server) {
                Api api = new Api();
                api.setIntfImplementor(HttpServletRequest.class, aRequest);
                api.setIntfImplementor(ServletContext.class, aContext);
                if (fl != null) {                    
                    api.setIntfImplementor(Locale.class, fl);
                }
                ApiStack.pushApi(api);
                
                try{
                    gwtResp.setData(ids.getData(dataRequest).getData());
                } catch (LocalizedException e) {
                    
                    // The message key is looked up in the dataset's package; when it has no entry,
                    // the key itself becomes the message.
                    String msg = resources.get(e.getMessageKey());
                    
                    if (msg == null) {
                        throw new GwtServerException(e.getMessageKey());
                    }
                    throw new GwtServerException(msg);
                }
                catch (Exception e) {
                    throw new GwtServerException(e);
                }
                finally{
                    ApiStack.popApi();
                }        
            }
            return gwtResp;
        }
        throw new GwtServerException("Dataset not registered: " + gwtRequest.getParams().getDatasetName());
    }

    /**
     * Selects which count getSystemStringInfo asks for.
     */
    public static enum LimitationKind{
        USERS,
        WORKFLOWS
    }

    /**
     * Queries SystemStringInfo with "numberOfWf" for WORKFLOWS and "numberOfUsers" otherwise,
     * under parent id 1. Returns the info column of the first row as an int, or -1 when no row
     * comes back.
     */
    public static int getSystemStringInfo(
            ServletContext aContext
            , HttpServletRequest aReq
            , AuthScheme scheme
            , LimitationKind kind) throws GwtEAuth, GwtServerException{
        String stringInfoId = (kind == LimitationKind.WORKFLOWS) ? "numberOfWf" : "numberOfUsers";

        CollectionViewRequestHandler cvrh = new CollectionViewRequestHandler();
        CollectionViewRequest apiRequest;
        apiRequest = new CollectionViewRequest();
        apiRequest.setTarget("com.beldevex.server.plugins.kernel.cd.SystemStringInfo");
        apiRequest.setParentId(new Long(1));
        apiRequest.setScheme(scheme);
        apiRequest.getArgs().add(stringInfoId);
        apiRequest.getColumns().add("info");
        LongListResponse gwtLongListResponse = (LongListResponse) ServerInstance.executeOperation(aReq, aContext, cvrh, apiRequest);

        LongListDataRecordSet rows = new LongListDataRecordSet(gwtLongListResponse);

        if(rows.isEof()){ return -1;}

        return rows.fieldByName("info").getAsInt();
    }


    /**
     * Reads the bundle cache modification version while the server is in Running mode. leaveMode
     * sits in finally, so the mode is left even when the lookup throws. collectionView compares
     * this number with the version a client sends.
     */
    public static int getCacheVersion(ServletContext context) throws GwtServerException
    {
        Server server = ServerInstance.getServerInstance(context).getServer();
        server.enterMode(IBasicServer.Mode.Running);
        try {
            return ((IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class)).getModificationVersion();
        } finally {
            server.leaveMode();     
        }
    }


    /**
     * Runs a GWT collection-view request and encodes the answer; the loop exists only to retry a
     * source that is not ready. waitEnd records the moment of the first attempt, and retries stop
     * once 3000 ms have passed since then.
     */
    public static GwtLongListResponse collectionView(
            ServletContext aContext,
            HttpServletRequest aRequest,
            GwtCollectionViewRequest aGwtRequest,
            Log aLog
            ) throws GwtEAuth, GwtServerException
    {
        long waitEnd = System.currentTimeMillis();
        
        
        while (true)
        {
            // The request is decoded anew on every pass, so the language arguments added below are
            // not appended twice across retries.
            GwtStructCodec codec = new GwtStructCodec(aContext);

            CollectionViewRequestHandler cvrh = new CollectionViewRequestHandler();
            CollectionViewRequest apiRequest;
            apiRequest = codec.decodeCollectionViewRequest(aGwtRequest);

            // Distinct requests fetch up to 10000 rows from the server, remove duplicates, and
            // then apply the client's start and limit themselves.
            if(aGwtRequest.isDistinct()){
                apiRequest.setLimit(10000);
            }
            
            RequestUtils.addLangArguments(aRequest, apiRequest, aGwtRequest.getTarget());

            
 
            LongListResponse gwtLongListResponse = (LongListResponse) ServerInstance.executeOperation(aRequest, aContext, cvrh, apiRequest);
        
            if(aGwtRequest.isDistinct())
            {
                // Values arrive as one flat list, so the row width is the column count plus the
                // function count; for example, 3 columns and 1 function make rows of 4 values.
                int columnCount  = aGwtRequest.getColumns().size() + aGwtRequest.getFunctions().size();
                gwtLongListResponse.setValues(CollectionUtils.makeDistinct(gwtLongListResponse.getValues(), columnCount, 0, aGwtRequest.getStartFrom(), aGwtRequest.getLimit()));
            }
            
            // A non-empty onlyIds list keeps only rows whose id is in it; null or empty skips
            // filtering.
            if(aGwtRequest.getOnlyIds() != null && aGwtRequest.getOnlyIds().size() > 0)
            {
                gwtLongListResponse.setValues(CollectionUtils.applyFilter(aGwtRequest, gwtLongListResponse.getValues(), "id", aGwtRequest.getOnlyIds()));
            }

            
            GwtLongListResponse resp = null;
            switch (aGwtRequest.getOutput())
            {
            // CSV output carries no rows, only the session key of the stored export.
            case CSV:
                resp = new GwtLongListResponse();
                resp.setExportGuid(createExportFromList(aContext, aRequest, apiRequest, gwtLongListResponse));
                break;
            case RPC:
                resp = codec.encodeLongListResponse(gwtLongListResponse);
                
                // The user count is fetched only when the client sent this header. It is returned
                // in the matching response header, where -1 means the server gave no row.
                if(aGwtRequest.getHeaders().containsKey("com.beldevex.files.GetUsersCountHeaderRequest"))
                {
                    Integer cnt = getSystemStringInfo(aContext, aRequest, apiRequest.getScheme(), LimitationKind.USERS);
                    resp.getHeaders().put("com.beldevex.files.GetUsersCountHeaderResponse", new Integer(cnt));
                }

                // The data source is not ready yet: retry for up to 3 seconds
                if(resp.getSourceStatus() == 1 && System.currentTimeMillis() - waitEnd < 3000){
                    // Each retry sleeps 100 ms, so roughly 30 passes fit into the 3 seconds. An
                    // interrupt ends the wait by leaving the switch, which returns the not-ready
                    // response as it is and skips the cache-version check.
                    try {
                        if(aLog != null) aLog.trace("Dataset <"+aGwtRequest.getTarget()+"> not ready, trying once more");
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                
                // When the client's cached version differs from the server's, the "qualified"
                // strings and the server's version are attached to the response; equal versions
                // add nothing.
                if(aGwtRequest.getHeaders().containsKey("com.beldevex.files.ClientCacheVersionHeader"))
                {
                    Integer clientCacheVersion = (Integer)aGwtRequest.getHeaders().get("com.beldevex.files.ClientCacheVersionHeader");
                    int serverCacheVersion = getCacheVersion(aContext);
                    
                    if(clientCacheVersion != serverCacheVersion)
                    {
                        HashMap<String, String> gwtStrings = RequestUtils.getLocalizedPkg(apiRequest.getScheme(), "qualified", aRequest, aContext, RequestUtils.getUserPreferredLocale(aRequest, true));
                        resp.getHeaders().put("com.beldevex.files.QualifiedPackageHeader", gwtStrings);
                        resp.getHeaders().put("com.beldevex.files.ServerCacheVersionHeader", new Integer(serverCacheVersion));
                    }
                }
                break;
            // Any other output kind returns null.
            default:
                break;
            }
            
            return resp;
        }//wait dataset preparation
    }

}

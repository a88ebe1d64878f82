/*
 * Implements the webcontent servlet context for this server. It resolves the locale, auth scheme,
 * user id, server and localized strings from the request or the ServletContext through
 * RequestUtils and ServerInstance. It also builds servlet URLs and web-content file URLs, the
 * latter from the base URL read once in the constructor. Checked failures from these lookups are
 * rethrown wrapped in RuntimeException.
 */
package com.beldevex.services.util;

import com.evtanix.webcontent.IPKServletContext;
import com.evtanix.webcontent.PKServlet;
import com.beldevex.cfg.AppSettings;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.server.ServerUrlEncoder;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

public class PkServletContext implements IPKServletContext {
    ServletContext m_context;
    String m_webCntUrl;

    /**
     * The base URL is the SERVERURL setting with "/" appended.
     */
    public PkServletContext(ServletContext sc,Log logger) {
        m_context = sc;

        m_webCntUrl = AppSettings.getSetting(logger, m_context, AppSettings.SERVERURL);
        m_webCntUrl += "/";
    }
    public Locale getLocale(HttpServletRequest req){
        return RequestUtils.getUserPreferredLocale(req, true);
    }
	public Long   getUserId(HttpServletRequest req) {
        AuthScheme scheme = getAuthScheme(req);
        try {
            if(!(scheme instanceof SessionAuthScheme))
            	return null; //not a session login
            // Only the session is handed to ServerInstance, which maps it to a user id for this
            // context; any failure there becomes unchecked.
            return ServerInstance.getUserId(m_context, ((SessionAuthScheme) scheme).getSession());
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    public Server getServer(){
        try {
            // The instance is looked up from the context on every call rather than cached.
            return ServerInstance.getServerInstance(m_context).getServer();
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
    public AuthScheme getAuthScheme(HttpServletRequest req){
    	return RequestUtils.getSchemeForRequest(req);
    }
    public ServletContext getServletContext(){
        return m_context;
    }
    public String getServletURL(PKServlet servlet){
        // Returns only the servlet name, with no base URL; the overload taking params appends a
        // query string to the same name.
        return servlet.getServletName();
    }
    /**
     * Built on m_webCntUrl, so a file resolves to
     * <server>/plugins/wcn/<resourceId>/<fileName>, with both names encoded as UTF-8.
     */
    public String getWebContentFileURL(WebContentFile wcf){
        try{
            StringBuilder sb = new StringBuilder();
            sb.append(m_webCntUrl);
            sb.append("plugins/wcn/");
            sb.append(ServerUrlEncoder.encode(wcf.getResourceId(), "UTF-8"));
            sb.append("/");
            sb.append(ServerUrlEncoder.encode(wcf.getFileName(), "UTF-8"));
            return sb.toString();
        }catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getServletURL(PKServlet servlet, Map<String, String> params){
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(servlet.getServletName());
            int i = 0;
            // The first parameter is introduced with "?" and the rest with "&", in the map's
            // iteration order. Keys and values are form-encoded, so for example name s with a=1
            // and b="x y" gives s?a=1&b=x+y, with the pairs in whatever order the map yields them.
            for(String key: params.keySet()){
                sb.append(i++ == 0? "?": "&");
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
    public HashMap<String, String> getLocalizedPackage(String plgName, HttpServletRequest req){
        try {
            // Passes the request's auth scheme and preferred locale so the named plugin's strings
            // come back localized for this user.
            HashMap<String, String> res = RequestUtils.getLocalizedPkg(getAuthScheme(req), plgName, req, m_context, getLocale(req));
            return res;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}

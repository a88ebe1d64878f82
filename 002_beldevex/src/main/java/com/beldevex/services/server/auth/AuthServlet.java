/*
 * Authenticates a login over POST by asking the server core for a session with the given
 * credentials. Parameters come from the query string and the body. A collection-view request on
 * the Session target under the database root is run through ServerInstance, and the first record's
 * session value is resolved to a user id and then to UserInfo. Missing credentials answer 400, no
 * record or a GwtEAuth answers 203, and a GwtServerException answers 500.
 */
package com.beldevex.services.server.auth;

import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.ServerInstance;
import com.beldevex.services.util.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Checks a login and password from the form body or the query string and, on success, writes the
 * user's email back as HTML-escaped text.
 */
public class AuthServlet extends HttpServlet{
    private static final long serialVersionUID = -1039389691156458654L;
    private static Logger m_logger = Logger.getLogger(AuthServlet.class);

    /**
     * Replaces the five HTML-special characters with entities, and null in gives null out. For
     * example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a fresh map on every call. When a name repeats within one string, HashMap.put lets
     * the last occurrence win.
     */
    private HashMap<String, String> parseParameters(String query) {
        HashMap<String, String> map = new HashMap<String, String>() ;
        try {
            // Each name and value is URL-decoded after splitting. "a=" splits to ["a"] because split
            // drops trailing empties, so it maps to "". A part with two '=' gives three pieces and
            // is dropped.
            if (query == null)
                return map;
            String[] parameters = query.split("&");
            for (int i = 0; i < parameters.length; i++) {
                String[] param = parameters[i].split("=");
                if (param.length == 2)
                    map.put(URLDecoder.decode(param[0], "UTF-8"), URLDecoder.decode(param[1], "UTF-8"));
                else if (param.length == 1)
                    map.put(URLDecoder.decode(param[0], "UTF-8"), "");
            }
            return map;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap only turns the
            // checked exception into an unchecked one.
            throw new RuntimeException(e);
        }

    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            HashMap<String, String> params = parseParameters(req.getQueryString());
            // The form body of the POST, which keeps the password out of URLs and their logs,
            // wins over the query string.
            params.putAll(parseParameters(req.getReader().lines().collect(Collectors.joining("&"))));
            String login = params.get("login");
            String password = params.get("password");
            // Only an absent key is rejected; "password=" maps to an empty string and still goes
            // on to the server check.
            if(null == login || null == password) {
                m_logger.warn("AuthServlet.doPost: auth information not complete");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
             
            // The login and password are attached to the request as its auth scheme rather than
            // sent as query columns.
            PlainAuthScheme cd = new PlainAuthScheme();
            cd.setUserName(login);
            cd.setPassword(password);
            
            CollectionViewRequest request = new CollectionViewRequest();
            request.setScheme(cd);
            request.setParentId(FileConstants.ID_DB_ROOT);
            // Only the "session" column is asked for, which is the one field read back below.
            request.getColumns().add("session");
            request.setTarget("com.beldevex.server.plugins.kernel.cd.Session");
            
            CollectionViewRequestHandler collectionViewRequestHandler = new CollectionViewRequestHandler(); 

            // A GwtEAuth raised while running the request skips the rest and lands in the catch
            // that answers 203.
            Object res = ServerInstance.executeOperation(req , getServletContext(), collectionViewRequestHandler, request);

            LongListDataRecordSet dataRecordSet = new LongListDataRecordSet((LongListResponse)res);
            // An empty result set gets the same 203 status as an authentication failure, so the
            // caller cannot tell them apart by status.
            if(dataRecordSet.isEof()) {
                resp.sendError(HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION);
                return;
            }

            // Only the first record is read. Its session string is the key for looking up the user
            // id, and both the id and the plain scheme feed getUserInfo.
            String session = dataRecordSet.fieldByName("session").getAsString();
            
            Long userId = ServerInstance.getUserId(getServletContext(), session);
            UserInfo userInfo = ServerInstance.getUserInfo(getServletContext(), req, cd, userId);
            
            resp.setContentType("text/html;charset=utf-8");
            resp.setCharacterEncoding("utf-8");
            // The email is escaped because the content type is HTML.
            resp.getWriter().write(escapeHtml(userInfo.email)); 
        } catch (GwtEAuth e) {
            m_logger.error("EAuth ", e);
            resp.sendError(HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION);
        } catch (GwtServerException e) {
            m_logger.error(e.getMessage(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}

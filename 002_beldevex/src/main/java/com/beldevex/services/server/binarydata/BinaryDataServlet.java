/*
 * Serves user avatars over GET and stores uploaded binary field values over POST. init reads two
 * fallback PNG images with their file dates, a MIME-type table named by the mimetypes-file init
 * parameter, and the maximum attachment size; requests only read these fields afterwards. A GET
 * with fn=avatar makes outputAvatar query the CDPublicInfo target and choose among the stored
 * image bytes, a redirect to a stored URL, or a fallback image. RequestUtils.doModificationHeaders
 * may throw FileNotModified, which doGet turns into 304. A multipart POST is parsed into a map
 * that saveField turns into a ModificationRequest authenticated by the posted session id.
 */
package com.beldevex.services.server.binarydata;

import com.beldevex.cfg.AppSettings;
import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.GeneralFileInfo;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryDataServlet extends HttpServlet{

    
    private static final long serialVersionUID = 6031384815601052348L;
    private static Log m_logger = LogFactory.getLog(BinaryDataServlet.class);

    /**
     * Replaces the five HTML-special characters with entities and returns null for null. doPost
     * uses it on exception messages before writing them into the response body.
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
     * Upper bound for one uploaded file, read from the application settings in init and compared
     * with FileItem.getSize in doPost.
     */
    private Long m_maxAttachmentSize;
    /**
     * Maps a lower-case file extension to a MIME type, loaded from the properties file named by
     * the mimetypes-file init parameter.
     */
    private Properties m_mime;
    /**
     * Fallback image bytes loaded once in init. If the file is missing, File.length() is 0, so the
     * array stays empty and the open fails before the date field is set.
     */
    byte[] m_defaultAvatar;
    byte[] m_systemAvatar;
    long m_defaultAvatarModifiedDate = 0;//0 if not found
    long m_systemAvatarModifiedDate = 0;//0 if not found
  
    /**
     * super.init must run first because getServletContext and getInitParameter rely on the stored
     * config. A missing avatar file is only logged, while a failure to read the MIME table throws
     * ServletException and keeps the servlet from starting.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        File defaultFile = new File(getServletContext().getRealPath("/skins/blue/ui"), "aa.png"); 
        m_defaultAvatar = new byte[(int)defaultFile.length()];
        try {
            FileInputStream fs = new FileInputStream(defaultFile);
            try {
                m_defaultAvatarModifiedDate = defaultFile.lastModified();
                fs.read(m_defaultAvatar);
            }
            finally {
                fs.close();
            }
        } catch (IOException e) {
            m_logger.error("Can't open default file for reading: " + defaultFile.getAbsolutePath() ,e);
        }
        
        File systemFile = new File(getServletContext().getRealPath("/skins/blue/ui"), "asys.png"); 
        m_systemAvatar = new byte[(int)systemFile.length()];
        try {
            FileInputStream fs = new FileInputStream(systemFile);
            try {
                m_systemAvatarModifiedDate = systemFile.lastModified();
                fs.read(m_systemAvatar);
            }
            finally {
                fs.close();
            }
        } catch (IOException e) {
            m_logger.error("Can't open default file for reading: " + systemFile.getAbsolutePath() ,e);
        }
       

        String servletpath = getServletContext().getRealPath("/");

        m_logger.debug("AttachementServlet servlet initialized");

        m_mime = new Properties();
        String mimeProp = getInitParameter("mimetypes-file");
        try {
            // The MIME file name is resolved against the real path of the web application root.
            File mimeTypesFile = new File(servletpath, mimeProp);
            FileInputStream mimeStream = new FileInputStream(mimeTypesFile.getAbsolutePath());
            try {
                m_mime.load(mimeStream);
            } finally {
                mimeStream.close();
            }
        } catch (IOException ioe) {
            throw new ServletException(ioe);
        }
        m_maxAttachmentSize = AppSettings.loadEvtaNixSettings(
                m_logger, getServletContext()).getMaxAttachmentSize();
        m_logger.debug("BinaryDataServlet servlet initialized");
    }
    
    /**
     * Takes the text after the last '.', lower-cased; with no dot, lastIndexOf gives -1 and the
     * whole name is used. For example, "17.PNG" looks up "png", and any extension not in the table
     * gives application/octet-stream.
     */
    private String getMimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
        if (m_mime.containsKey(ext)) {

            return m_mime.getProperty(ext);
        }
        return "application/octet-stream";
    }
    
    /**
     * Uses the same extension rule as getMimeType. Only names judged to be images skip the
     * download Content-Disposition header in outputAvatarBlob.
     */
    private boolean isImage(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();

        return ("jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext)
                 || "bmp".equals(ext) || "png".equals(ext) || "tiff".equals(ext)
                 || "jpe".equals(ext) || "bmp".equals(ext) || "tif".equals(ext));
    }
    
    /**
     * Header names are compared case-insensitively, since containers may report them in any case.
     * null means the request has no User-Agent.
     */
    private String getUserAgent(HttpServletRequest req) {
        for (Enumeration<String> headers = req.getHeaderNames(); headers.hasMoreElements();) {
            String name = headers.nextElement();
            if ("User-Agent".equalsIgnoreCase(name)) {
                return req.getHeader(name);
            }
        };
        return null;
    }
    
    private boolean isIE(HttpServletRequest req) {
        String userAgent = getUserAgent(req);
        return userAgent != null? userAgent.toLowerCase().contains("msie") : false;
    }
    
    /**
     * Any agent string containing "webkit" counts, so this matches any browser whose agent string
     * carries that token.
     */
    private boolean isChrome(HttpServletRequest req) {
        String userAgent = getUserAgent(req);
        return userAgent != null? userAgent.toLowerCase().contains("webkit") : false;
    }
    
    
    /**
     * The whole query is URL-decoded once and then split on '&' and '='. For example,
     * "fn=avatar&id=42&s=1" maps fn to avatar, id to 42 and s to 1, while "" gives one entry
     * mapping "" to "". A piece with more than one '=' is dropped.
     */
    private HashMap<String, String> parseParameters(String query) {
        HashMap<String, String> map = new HashMap<String, String>() ;
        try {
            String[] parameters = URLDecoder.decode(query, "UTF-8").split("&");
            for (int i = 0; i < parameters.length; i++) {
                String[] param = parameters[i].split("=");
                if (param.length == 2)
                    map.put(param[0], param[1]);
                else if (param.length == 1)
                    map.put(param[0], "");
            }
            return map;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Modification headers are handled first so that FileNotModified is thrown before any bytes
     * are written. No content type is set here; outputAvatarBlob sets it before falling back to
     * this method.
     */
    private void outputDefaultAvatar(HttpServletRequest req, HttpServletResponse resp) throws FileNotModified, IOException{
        RequestUtils.doModificationHeaders(m_defaultAvatarModifiedDate, req, resp);
        resp.setContentLength(m_defaultAvatar.length);
        BufferedOutputStream outs = new BufferedOutputStream (resp.getOutputStream()  );
        try{
            outs.write(m_defaultAvatar);
        }
        finally {
            if(outs != null){
                outs.close();
            }
        }
    }
    
    /**
     * Same as outputDefaultAvatar but with the system image, which outputAvatar sends for the
     * system user id without querying the backend.
     */
    private void outputSystemAvatar(HttpServletRequest req, HttpServletResponse resp) throws FileNotModified, IOException{
        RequestUtils.doModificationHeaders(m_systemAvatarModifiedDate, req, resp);
        resp.setContentLength(m_systemAvatar.length);
        BufferedOutputStream outs = new BufferedOutputStream (resp.getOutputStream()  );
        try{
            outs.write(m_systemAvatar);
        }
        finally {
            if(outs != null){
                outs.close();
            }
        }
    }
    
    /**
     * Null or empty bytes fall back to the default image, and a modification date of 0 skips the
     * conditional headers. Non-image names are sent as attachments. URLEncoder turns a space into
     * '+', so '+' is rewritten to %20, giving "my%20file.txt" for "my file.txt". IE and WebKit
     * agents get the encoded plain filename, others the filename* form with a UTF-8 prefix. From
     * outputAvatar the name always ends in .png, so no attachment header is added on that path.
     */
    private void outputAvatarBlob(Object value, long modifiedDate, String fileName, HttpServletRequest req, HttpServletResponse resp) throws IOException, FileNotModified, GwtServerException, GwtEAuth {
        byte[] blob = (byte[]) value;
        resp.setContentType(getMimeType(fileName));
        if(blob == null || blob.length == 0) {
            outputDefaultAvatar(req, resp);
        } else {
            if(modifiedDate != 0){
                RequestUtils.doModificationHeaders(modifiedDate, req, resp);
            }
            
            if(!isImage(fileName)){
                resp.setCharacterEncoding("UTF-8");
                
                if(isIE(req) || isChrome(req))
                    resp.addHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20") + "\"");
                else
                    resp.addHeader("Content-Disposition", "attachment; filename*=\"UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20") + "\"");
            } 
            resp.setContentLength(blob.length);

            BufferedOutputStream outs = new BufferedOutputStream (resp.getOutputStream()  );
            outs.write(blob);
            outs.close();
        }
    }
    
    /**
     * A null or blank URL falls back to the default image. Otherwise the client is redirected to
     * the stored URL, after the conditional headers when a date is known.
     */
    private void outputSocialUrl(Object value, long modifiedDate, String fileName, HttpServletRequest req, HttpServletResponse resp) throws IOException, FileNotModified, GwtServerException, GwtEAuth {
        String url = (String) value;
        if(url == null || "".equals(url.trim()) ) {
            outputDefaultAvatar(req, resp);
        } else {
            if(modifiedDate != 0){
                RequestUtils.doModificationHeaders(modifiedDate, req, resp);
            }
            
            resp.sendRedirect(url);
            
        }
    }
    
    /**
     * Used when no source is requested: the runtime type of the stored value chooses between the
     * URL path and the byte path.
     */
    private void outputAvatarOrSocialUrl(Object value, long modifiedDate, String fileName, HttpServletRequest req, HttpServletResponse resp) throws IOException, FileNotModified, GwtServerException, GwtEAuth {
        if(value instanceof String) {
            outputSocialUrl(value, modifiedDate, fileName, req, resp);
        } else {
            outputAvatarBlob(value, modifiedDate, fileName, req, resp);
        }
    }
    
    /**
     * Reads the id and the optional source s from the query. The system user id is answered from
     * memory. Any other id becomes a getAvatar call on the CDPublicInfo target, with s appended as
     * an Integer argument when present.
     */
    private void outputAvatar(HashMap<String, String> params, HttpServletRequest req, HttpServletResponse resp) throws IOException, FileNotModified, GwtServerException, GwtEAuth {
        String parentId = params.get("id");
        String source = params.get("s");
        AuthScheme cs = RequestUtils.getSchemeForRequest(req);
        if(parentId == null){
            m_logger.warn("ID not specified");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        if(parentId.equals(String.valueOf(FileConstants.ID_USER_SYSTEM))){
            outputSystemAvatar(req, resp);
            return;
        }
        
        CollectionViewRequest request = new CollectionViewRequest();
        request.setScheme(cs);
        // A non-numeric id or s throws NumberFormatException, which reaches doGet's Throwable
        // handler, is logged and is answered with an error status.
        request.setParentId(Long.parseLong(parentId));
        request.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
        request.getArgs().add("getAvatar");
        if(source != null)
            request.getArgs().add(new Integer(Integer.parseInt(source)));
        request.getColumns().add("result");
        
        CollectionViewRequestHandler collectionViewRequestHandler = new CollectionViewRequestHandler(); 

        LongListResponse result = (LongListResponse)ServerInstance.executeOperation(req, getServletContext(), collectionViewRequestHandler, request, false);
        
        // The first row holds the stored value at index 0 and its modification date at index 1. An
        // s of "2" forces the URL path, "1" forces the byte path, and anything else lets the value
        // type decide; no row or a null row gives the default image.
        if(result.values().size()> 0 && result.values().get(0) != null ) {
            String fileName = parentId + ".png";
            Object[] values = (Object[])result.values().get(0);
            long modifiedDate = (Long)values[1];
            if( "2".equals(source) ) 
                outputSocialUrl(values[0], modifiedDate, fileName, req, resp);
            else if( "1".equals(source) )
                outputAvatarBlob(values[0], modifiedDate, fileName, req, resp);
            else
                outputAvatarOrSocialUrl(values[0], modifiedDate, fileName, req, resp);
        } else {
            outputDefaultAvatar(req, resp);
        }
        
    }
    
    /**
     * A missing query string is replaced by "" because URLDecoder.decode throws on null. Only
     * fn=avatar, in any case, is served; any other or absent fn answers 400.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
        req.setCharacterEncoding("UTF-8");
        HashMap<String, String> params = parseParameters(req.getQueryString() == null ? "" : req.getQueryString());
        String functionName = params.get("fn");

        try {
            if ("avatar".equalsIgnoreCase(functionName))
                outputAvatar(params, req, resp);
            else
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (GwtEAuth e) {
            m_logger.error("EAuth ", e);
            resp.sendError(HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION);
        } catch (FileNotModified e) {
            resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
        }catch (GwtServerException e) {
            m_logger.error(e.getMessage(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Throwable e) {
            m_logger.error(e.getMessage(), e);
            if (!resp.isCommitted())
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Parses a multipart upload: form fields become UTF-8 strings and file parts stay FileItem
     * objects, both keyed by field name, so a repeated name keeps the last value. Parse failures,
     * an oversized file and errors from saveField are all reported as text in the response body
     * rather than through an error status.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        m_logger.debug("-> BinaryDataServlet.doPost");
        

        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // Parse the request
            List<FileItem> items = null;
            try {
                items = upload.parseRequest(req);
            } catch (FileUploadException fileuploadexception) {
                m_logger.error("file upload failed: " + fileuploadexception.getMessage(), fileuploadexception);
                resp.getWriter().write("Server error (parseRequest): " + escapeHtml(fileuploadexception.getMessage()));
                return;
            }

            HashMap<String, Object> map = new HashMap<String, Object>();

            // Process the uploaded items
            Iterator<FileItem> itr = items.iterator();
            while (itr.hasNext()) {
                FileItem item = (FileItem) itr.next();
                if (item.isFormField()) {
                    String field = item.getFieldName();
                    String value = item.getString("UTF-8");
                    map.put(field, value);
                } else {
                    // Upload file
                    if (item.getSize() > m_maxAttachmentSize) {
                        // An oversized file stops the loop before saveField runs, even if earlier
                        // parts were accepted.
                        resp.getWriter().write("File size too large");
                        return;
                    }
                    String fieldname = item.getFieldName();
                    map.put(fieldname, item);
                }
            }
            
            try {
                saveField(map,req, resp);
            } catch (Exception e) {
                m_logger.error("Error saving user picture", e);
                resp.setContentType("text/html;charset=utf-8");
                resp.setCharacterEncoding("utf-8");
                resp.getWriter().write("Error: " + escapeHtml(e.getMessage()));
            }
        } finally {
            m_logger.debug("<- BinaryDataServlet.doPost");
        }
    }
    
    /**
     * Keeps only the last path element. new File(...).getName() cuts at the platform separator.
     * When the rest still contains ':' or a double backslash, and also a backslash, the text after
     * the last backslash is kept, so "C:\dir\a.png" gives "a.png".
     */
    protected String getBaseFileName(String filename) {
        String fName = new File(filename).getName();
        int lc1 = fName.indexOf(":");
        if (lc1 == -1) lc1 = fName.indexOf("\\\\"); // UNC name
        int lc = fName.lastIndexOf("\\");
        if ((lc1 > -1) && (lc > -1)) {
            fName = fName.substring(lc + 1);
        }
        return fName;
    }
    
    /**
     * Expects the posted fields sessionId, id, fieldname, data and, optionally, clear. The session
     * id becomes the auth scheme, and getFileGeneralInfo supplies the parent id and file type that
     * the operation targets. The named property is set to the uploaded bytes, or to null when
     * clear is "1". "ok" is written only after executeOperation returns; any exception goes back
     * to doPost.
     */
    private void saveField(HashMap<String, Object> map,HttpServletRequest req, HttpServletResponse resp) throws IOException, GwtServerException, Exception{
        String sessionId = (String)map.get("sessionId");
        Long id = Long.parseLong((String)map.get("id"));
        String fieldName = (String)map.get("fieldname");
        
        SessionAuthScheme csAuth = new SessionAuthScheme();
        csAuth.setSession(sessionId);
        
        FileItem fileItem = (FileItem)map.get("data");
        
        GeneralFileInfo generalFileInfo = RequestUtils.getFileGeneralInfo(req, getServletContext(), csAuth, id);
        
        ModificationRequest request = new ModificationRequest();

        csAuth.setSession(sessionId);
        request.setScheme(csAuth);
        request.setParentId(generalFileInfo.parentId);
        Operation op = new Operation();
        op.setId(id);
        op.setTarget(generalFileInfo.filetype);

        byte[] filedata = null;
        if(!"1".equals(map.get("clear")))
            filedata = fileItem.get();
        op.getProps().put(fieldName, filedata);
        
        request.getOps().add(op);
        
        ModificationRequestHandler modificationRequestHandler = new ModificationRequestHandler(); 
        
        ServerInstance.executeOperation(req, getServletContext(), modificationRequestHandler, request);
        resp.getWriter().write("ok");
    }

    
    
}

/*
 * Routes requests under /<extension id>/... to web content supplied by server extensions. A path
 * of exactly two segments that names a registered plugin servlet is run, for GET and POST alike,
 * through a request handler's executeTransaction with the server. For GET, any other path of two
 * or more segments is served as a file read from the extension's local directory through the
 * classpath. Absolute paths and paths with '..' segments are refused first. Missing extensions,
 * missing resources and refused paths give 404, FileNotModified gives 304, and other failures are
 * logged and give 500.
 */
package com.beldevex.services.server.webcontent;

import com.evtanix.webcontent.IPKServletContext;
import com.evtanix.webcontent.IPKWebContent;
import com.evtanix.webcontent.PKEPWebContentPublisher;
import com.evtanix.webcontent.PKServlet;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.BasicRequestHandler;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WebContentServlet extends HttpServlet {
    
    private static final long serialVersionUID = 6031384815601052348L;

    private static Logger m_logger = Logger.getLogger(WebContentServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
       super.init(config);
       m_logger.debug("PkPluginServlet servlet initialized");
    }
    
    /**
     * Retrieves file as byte array from server plugin content
     * 
     */
    private byte[] getWebContentFile(String exId, String filePath, HttpServletRequest request, HttpServletResponse response) throws GwtServerException, FileNotModified, IOException {
        // The extension is found through the server's web-content publisher extension point. A
        // null extension or a refused path returns null, which doGet answers with 404.
        ServerInstance serverinst = ServerInstance.getServerInstance(getServletContext());
        PKEPWebContentPublisher wcePub = (PKEPWebContentPublisher)serverinst.getServer().getExtensionPoint(PKEPWebContentPublisher.class);
        IPKExtension ex = wcePub.getExtension(exId);
        
        try {
            if(ex==null)
                return null;
            if(!isRelativeToBase(filePath))
                return null;
            IPKWebContent epi = (IPKWebContent) ex.getInstance();
            long modTime=0;
            if(epi.getModificationDate()!=null)
                modTime=epi.getModificationDate().getTime();
            // Modification headers are set from the content's date, or from 0 when it has none,
            // before anything is read. FileNotModified, declared by this method, is turned into
            // 304 by doGet.
            RequestUtils.doModificationHeaders(modTime,request,response);
            // The name is resolved through the content class's own getResourceAsStream, so the
            // result depends on that class's loader and package.
            InputStream is = epi.getClass().getResourceAsStream(epi.getLocalDirectoryName() + "/" + filePath);
            
            if (is == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            try {
                byte [] buffer = new byte[512];
                int len;
                // The whole resource is copied into memory in 512-byte steps so that its length is
                // known for the Content-Length header.
                while((len = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                return baos.toByteArray();
            } finally {
                is.close();
                baos.close();
            }
        } catch(RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } 
    }
    
    /**
     * Checks that the path does not step out of the content directory
     */
    private static boolean isRelativeToBase(String filePath) {
        if (filePath.startsWith("/") || filePath.startsWith("\\"))
            return false;
        // Both '/' and '\' separate segments, so "a/../b" and "a\..\b" are refused, while a name
        // that only contains dots, such as "a..b", passes.
        for (String segment : filePath.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }
    
    /**
     * This is the servlet GET method.
     * It should to use only with GET method.
     * @param req  http servlet request
     * @param resp http servlet response
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try{
            String path=req.getPathInfo();
            if(path.length()<3 || path.charAt(0)!='/'){
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // For "/ext1/images/logo.png" the split gives ["", "ext1", "images", "logo.png"]. So
            // parts[1] is the extension id, and parts[2] is either a plugin servlet name or the
            // first segment of a file path.
            String [] parts=path.split("/");
            if(parts.length<3){
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            
            String exId = parts[1];
            String pluginServletName = parts[2];
            
            ServerInstance hsi = ServerInstance.getServerInstance(getServletContext());
            PKServlet plugInServlet = hsi.findPkServlet(exId, pluginServletName);
            
            // Only an exact "/ext/name" path with a matching plugin servlet is dispatched.
            // "/ext/name" without a servlet falls through and is tried as the file "name".
            if (parts.length==3 && plugInServlet!=null ) {
                PkServletGetRequestHandler rh = new PkServletGetRequestHandler();
                rh.context = hsi.getPkServletContext();
                rh.request = req;
                rh.response = resp;
                
                rh.executeTransaction(hsi.getServer(), plugInServlet);
                return;
            }
           
            // The substring starts after the second '/', so "/ext1/images/logo.png" yields
            // "images/logo.png".
            if(parts.length>2){
                // everything after the extension id is the file path
                String filePath = path.substring(path.indexOf('/',path.indexOf('/')+1)+1);
            
                try {
                    
                    if(exId!=null && filePath!=null){
                        byte [] fdata = getWebContentFile(exId, filePath, req, resp);
                        
                        if(fdata==null){
                            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                        }else{
                            // Content-Length is set from the buffered bytes before the body is
                            // written, and the stream is closed after writing.
                            resp.setContentLength(fdata.length);
                            
                            BufferedOutputStream os = null;
                            try {
                                os = new BufferedOutputStream(resp.getOutputStream());
                                os.write(fdata);
                            } finally {
                                if(os!=null) os.close();
                            }
                        }
                    }else{
                        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    }
                } catch (FileNotModified e) {
                    resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                } 
            }
        } catch (Throwable e) {
            m_logger.error(e.getMessage(),e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * This is the servlet POST method.
     * @param req  http servlet request
     * @param resp http servlet response
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
    IOException {
        try {
            String path=req.getPathInfo();
            if(path.length()<3 || path.charAt(0)!='/'){
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String [] parts=path.split("/");
            
            String exId = parts[1];
            String pluginServletName = parts[2];
            
            ServerInstance hsi = ServerInstance.getServerInstance(getServletContext());
            PKServlet plugInServlet = hsi.findPkServlet(exId, pluginServletName);
            
            // POST only dispatches to plugin servlets. Any path that is not exactly "/ext/name"
            // with a registered servlet gives 404, and no file content is served.
            if (parts.length!=3 || plugInServlet==null ) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                
                PkServletPostRequestHandler rh = new PkServletPostRequestHandler();
                rh.context = hsi.getPkServletContext();
                rh.request = req;
                rh.response = resp;
                
                rh.executeTransaction(hsi.getServer(), plugInServlet);
            }
         } catch (Throwable e) {
            m_logger.error(e.getMessage(),e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
    }
    
    /**
     * Holds the context, request and response that doGet fills in before executeTransaction.
     * execute casts its argument to PKServlet, forwards the three to its doGet and returns null.
     */
    private class PkServletGetRequestHandler extends BasicRequestHandler {
        IPKServletContext context;
        HttpServletRequest request;
        HttpServletResponse response;
        
        public Object execute(Object servlet) {
            
            ((PKServlet) servlet).doGet(context, request, response);
            return null;
        }
        
        
    }
    
    /**
     * Works the same way as the GET handler but forwards to the plugin servlet's doPost.
     */
    private class PkServletPostRequestHandler extends BasicRequestHandler {
        IPKServletContext context;
        HttpServletRequest request;
        HttpServletResponse response;
        
        public Object execute(Object servlet) {
            
            ((PKServlet) servlet).doPost(context, request, response);
            return null;
        }
        
        
    }


}

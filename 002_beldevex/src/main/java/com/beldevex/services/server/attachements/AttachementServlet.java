/*
 * Serves stored attachments for download and accepts multipart uploads that create, replace,
 * soft-delete or restore them, or that install a license or key file. init must run first: it
 * loads the extension-to-MIME table and the upload size limit that doGet and doPost use. doGet
 * parses the query string, resolves the parent when only an id is given, fetches one attachment
 * row and streams its bytes with a Content-Disposition header. doPost gathers the multipart fields
 * and files into one map, then picks one branch by which key is present: "license", then "gakey",
 * otherwise the numbered attachment operations, which are sent as a single batch.
 */
package com.beldevex.services.server.attachements;

import com.beldevex.cfg.AppSettings;
import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionAuthScheme;
import com.beldevex.server.plugins.kernel.BasicServer;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.ClientId;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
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

/*

 * Servlet for save/delete/update attachements

*/

public class AttachementServlet extends HttpServlet {

	private static final long serialVersionUID = 6031384815601052348L;
	private static Log m_logger = LogFactory.getLog(AttachementServlet.class);
	
	/**
	 * Maps lowercase file extensions to MIME types; filled from the configured file in init and
	 * read by getMimeType.
	 */
	private Properties m_mime;
	/**
	 * Compared with each uploaded file's size in bytes in doPost. It is read only in init.
	 */
	private Long m_maxAttachmentSize;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// The webapp root on disk; the "mimetypes-file" init parameter is resolved relative to it.
		String realPath = getServletContext().getRealPath("/");
		
		m_logger.debug("AttachementServlet servlet initialized");

		// get mime.types
		m_mime = new Properties();
		String n = this.getInitParameter("mimetypes-file");
		try {
			File mime_file = new File(realPath, n);
			FileInputStream mimeIn = new FileInputStream(mime_file.getAbsolutePath());
			// The stream is closed even if load fails. Any IOException becomes a ServletException,
			// so the servlet does not start without a MIME table.
			try {
				m_mime.load(mimeIn);
			} finally {
				mimeIn.close();
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}		
		
		EvtaNixSettings m_conf = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
		
		m_maxAttachmentSize = m_conf.getMaxAttachmentSize();
	}

	/**
	 * The extension is the text after the last dot, lowercased. With no dot, lastIndexOf gives -1,
	 * so the whole name is used. For example, "Report.PDF" is looked up as "pdf", and anything not
	 * in the table falls back to octet-stream.
	 */
	private String getMimeType(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
		if (m_mime.containsKey(ext))
			return m_mime.get(ext).toString();
		else
			return "application/octet-stream";
	}

	/**
	 * Uses the same extension rule as getMimeType; doGet uses the result to send images inline
	 * rather than as a download.
	 */
	private boolean isImage(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
		return ("jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) || "bmp".equals(ext)
				|| "png".equals(ext) || "tiff".equals(ext) || "jpe".equals(ext) || "bmp".equals(ext) || "tif"
					.equals(ext));
	}
	private boolean isPDF(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
		return "pdf".equals(ext);
	}


	/**
	 * Header names are matched case-insensitively by scanning them all. The first "User-Agent"
	 * value found is returned, or null when the header is absent.
	 */
	private String getUserAgent(HttpServletRequest request){
		for (Enumeration<?> e = request.getHeaderNames(); e.hasMoreElements();){
			String name = (String)e.nextElement();
			if("User-Agent".equalsIgnoreCase(name)){
				return request.getHeader(name);
			}
		}
		return null;
	}
	
	private boolean isIE(HttpServletRequest request){
		String userAgent = getUserAgent(request);
		if(userAgent != null){
			userAgent = userAgent.toLowerCase();
			if(userAgent.contains("msie")){
				return true;
			}
		}
		return false;
	}


	/**
	 * True for WebKit agents that do not mention Chrome, so a string holding both "AppleWebKit"
	 * and "Chrome/" gives false.
	 */
	private boolean isSafari(HttpServletRequest request){
		String userAgent = getUserAgent(request);

		if(userAgent != null){
			userAgent = userAgent.toLowerCase();
			if(userAgent.contains("webkit") && !userAgent.contains("chrome")){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Replaces the five HTML-special characters; it is applied to exception messages and operation
	 * names before they are echoed in responses. Null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	private HashMap<String, String> parseParameters(String query){
		
		HashMap<String, String> result = new HashMap<String, String>( );

		try {
			// The query is split on & and = before each part is decoded. A pair that splits into more
			// than two parts is skipped, and a later duplicate key overwrites an earlier one.
			String[] vals1 = query.split("&");
			// For example, "a=1&b&c=" gives {a:"1", b:"", c:""}, because split drops the trailing
			// empty part of "c=". "a==1" splits into three parts and is dropped.
			for (int i = 0; i < vals1.length; i++) {
				String[] keyValue = vals1[i].split("=");
				if (keyValue.length == 2) {
					result.put(java.net.URLDecoder.decode(keyValue[0], "UTF-8"), java.net.URLDecoder.decode(keyValue[1], "UTF-8"));
				}
				else if(keyValue.length == 1){
					result.put(java.net.URLDecoder.decode(keyValue[0], "UTF-8"), "");
				}
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		// The query string itself is decoded as UTF-8 by parseParameters; this setting only
		// affects values read through request.getParameter, as in the name fallback below.
		request.setCharacterEncoding("UTF-8");
		HashMap<String, String> params = parseParameters(request.getQueryString());
		
		String parentId = params.get("parentId");
		String name = params.get("name");
		String id = params.get("id");

		AuthScheme auth = RequestUtils.getSchemeForRequest(request);

		try {
			// With an id but no parentId, the parent is looked up from the file's general info. A
			// missing file or a file without a parent is answered with 400.
			if(parentId == null && id != null){				
				GeneralFileInfo genFileInfo = RequestUtils.getFileGeneralInfo(request, getServletContext(), auth, Long.parseLong(id));
				if(genFileInfo == null) {
							m_logger.warn("AttachmentServlet.doGet: File not found: " + id);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}
					parentId = genFileInfo.parentId == null ? null : genFileInfo.parentId.toString();
					if(parentId == null){
						m_logger.warn("AttachmentServlet.doGet: Parent for file not found: " + id);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
				

			CollectionViewRequestHandler cvs = new CollectionViewRequestHandler();
			CollectionViewRequest cvgr = new CollectionViewRequest();
			cvgr.setScheme(auth);
			// A non-numeric parentId throws NumberFormatException here, which the catch blocks
			// below do not handle.
			cvgr.setParentId(new Long(parentId));
			
			cvgr.setTarget("com.beldevex.server.plugins.kernel.files.FTAttachment");

			// Column order matters: the row values are read back by index 0, 1 and 2 as name, data
			// and modified.
			cvgr.getColumns().add("name");
			cvgr.getColumns().add("attachment_data");
			cvgr.getColumns().add("modified");


			// Only one row is wanted. An id filter takes precedence over a name filter.
			cvgr.setLimit(1);
			if(id != null){
				cvgr.getWhere().put("id", new Long(id));
			}else{
				cvgr.getWhere().put("name", name);
			}
			
			LongListResponse llr = (LongListResponse) ServerInstance.executeOperation(request, getServletContext(), cvs, cvgr);

			if (llr.values().size() == 0 && id == null && name != null)
			{
				// for compatibility with old firefox version
				String osName_iso58591 = request.getParameter("name");
				// Re-encodes the container's decoded name as ISO-8859-1 bytes and reads them as
				// UTF-8, which reverses a UTF-8 name that was decoded as Latin-1. It runs only
				// when a name, not an id, was given and the first lookup found nothing.
				name = new String(osName_iso58591.getBytes("iso-8859-1"),"UTF-8");
				cvgr.getWhere().put("name", name);
				llr = (LongListResponse) ServerInstance.executeOperation(request, getServletContext(), cvs, cvgr);
			}
			
			// One row of three columns yields exactly three values; any other count is answered
			// with 404.
			if (llr.values().size() == 3) {

				String osName = (String) llr.values().get(0);
				byte[] osValue = (byte[]) llr.values().get(1);
				long modified = (Long) llr.values().get(2);
				
				// A zero timestamp skips the modification headers. A FileNotModified thrown
				// anywhere in this try block is answered with 304.
				if (modified != 0) {
					RequestUtils.doModificationHeaders(modified, request, response);
				}
				
				StringBuilder attachmentHeaderStringBuilder = new StringBuilder();
				if ( isImage(osName)||isPDF(osName) ) {
					attachmentHeaderStringBuilder.append("inline; ");
				} else {
					attachmentHeaderStringBuilder.append("attachment; ");
				}
				// Double quotes become "_" so the quoted filename cannot end early. Characters
				// outside ISO-8859-1 become '?', and each byte is masked with 0xFF so that bytes
				// 128 to 255 map back to chars 128 to 255 rather than negative values.
				byte[] osNameArrayAscii = osName.replaceAll("\"", "_").getBytes("ISO-8859-1");

				attachmentHeaderStringBuilder.append("filename=\"");
				for(byte oneByte: osNameArrayAscii){
					attachmentHeaderStringBuilder.append((char)(oneByte & 0xFF));
				}
				attachmentHeaderStringBuilder.append("\"; filename*=UTF-8''");
				// The UTF-8 percent-encoded name follows the plain one. URLEncoder writes spaces
				// as "+", so "my file.txt" becomes "my%20file.txt" after the replacement.
				attachmentHeaderStringBuilder.append(java.net.URLEncoder.encode(osName, "UTF-8").replaceAll("\\+", "%20"));
				response.setCharacterEncoding("UTF-8");		

				String filemime = getMimeType(osName);
				response.addHeader("Content-Disposition", attachmentHeaderStringBuilder.toString());
				response.setContentType( filemime );

				// The whole attachment is already in memory as one array. It is written in one
				// call, and closing the stream completes the response.
				BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());

				bos.write(osValue);
				bos.close();

			} else {

				m_logger.error("Attachment not found: " + llr.values().size());
				response.sendError(HttpServletResponse.SC_NOT_FOUND);

			}
		} catch (GwtEAuth e) {
			m_logger.error("EAuth ", e);
			// An authentication failure is answered with status 203 through sendError.
			response.sendError(HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION);
		} catch (FileNotModified fnm) {
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
		} catch (GwtServerException e) {
			m_logger.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		m_logger.debug("-> AttachementServlet");
		try {
			// Uses the factory's default thresholds, so large uploads may be buffered in temporary
			// files before FileItem.get reads them back.
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			List<?> fileItems;
			
			
			try {
				fileItems = upload.parseRequest(req);
			} catch (FileUploadException e) {
				m_logger.error("file upload failed: " + e.getMessage(), e);
				resp.getWriter().write("Server error (parseRequest): " + escapeHtml(e.getMessage()));
				return;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			for(Object fi_obj : fileItems){
	            FileItem fi = (FileItem) fi_obj;
	            // Form fields are stored as UTF-8 strings and files as FileItem objects. A
	            // repeated field name keeps only its last value.
	            if(fi.isFormField()){
	            	map.put(fi.getFieldName(), fi.getString("UTF-8"));
	            }else{
	            	// A single oversized file stops the whole request before anything is saved.
	            	if(fi.getSize() > m_maxAttachmentSize){
	            		resp.getWriter().write("File size too large");
	            		return;
	            	}
	            	map.put(fi.getFieldName(), fi);
	            }
			}
			// The branch is chosen by the first matching key, so a request holding both "license"
			// and "gakey" saves only the license.
			if (map.containsKey("license")) {
				try{
					saveLicense(map, req, resp);
				}catch(Exception e){
	   				m_logger.error("Error saving license", e);
					resp.setContentType("text/html;charset=utf-8");
					resp.setCharacterEncoding("utf-8");
					resp.getWriter().write("Error: " + escapeHtml(e.getMessage()));
				}
			} else if (map.containsKey("gakey")) {
				try{
					saveGoogleAccountKey(map, req, resp);
				}catch(Exception e){
	   				m_logger.error("Error saving license", e);
					resp.setContentType("text/html;charset=utf-8");
					resp.setCharacterEncoding("utf-8");
					resp.getWriter().write("Error: " + escapeHtml(e.getMessage()));
				}
			} else {
				try{
					saveAttachments(req, map, resp);
				} catch (NumberFormatException e) {
					// Answered without logging. For example, a non-numeric parentId or id field
					// ends up here.
					resp.getWriter().write("Wrong parameter value: " + escapeHtml(e.getMessage()));
				} catch (Exception e) {
					m_logger.error("Error saving attachments", e);
					resp.setContentType("text/html;charset=utf-8");
					resp.setCharacterEncoding("utf-8");
					resp.getWriter().write("Error: " + escapeHtml(e.getMessage()));
				}
			}
		
		} finally {
			m_logger.debug("<- AttachementServlet");
		}
	
	}

	/**
	 * File.getName strips directories using the server's separator. On a server whose separator is
	 * "/", a client path such as "C:\docs\a.txt" passes through whole. The colon (or double
	 * backslash) together with a backslash then cuts it to "a.txt".
	 */
	protected String getBaseFileName(String filePath)
	{
		File tmpFile = new File(filePath);
		String baseFileName = tmpFile.getName();
		int colonPos = baseFileName.indexOf(":");
		if(colonPos == -1){
			colonPos = baseFileName.indexOf("\\\\");
		}
    	int slashPos = baseFileName.lastIndexOf("\\");
    	if(colonPos > -1 && slashPos > -1){
    		baseFileName = baseFileName.substring(slashPos+1);
    	}
    	
    	return baseFileName;
		
	}

	/**
	 * The session id comes from a form field rather than the request. Only an admin session may
	 * write, and an authentication failure is answered with 401.
	 */
	private void saveGoogleAccountKey(HashMap<String, Object> map,
			HttpServletRequest req, HttpServletResponse resp) throws IOException, GwtServerException {
		String sessionId = (String)map.get("sessionId");
		String fileName = (String)map.get("fileName");
		
		GwtSessionAuthScheme authScheme = new GwtSessionAuthScheme();
		authScheme.setSession(sessionId);
		try {
			if(!ServerInstance.isAdmin(req, getServletContext(), authScheme)){
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			FileItem licItem = (FileItem)map.get("gakey");
			try {
				// keep only the last path element so the key stays inside the conf directory
				File licFile = new File(getServletContext().getRealPath("/WEB-INF/conf/"), new File(fileName).getName());
				// Overwrites any existing file of the same name. An IOException is rethrown
				// unchecked, so doPost reports it as an error message.
				FileOutputStream fos = new FileOutputStream(licFile.getAbsolutePath());
				fos.write(licItem.get());
				fos.close();
			} catch (IOException e) {
				m_logger.error("Unable to save new license", e);
				throw new RuntimeException(e);
			}
			resp.getWriter().write("ok");
		} catch (GwtEAuth e) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	
	}

	/**
	 * Uses the same admin check as saveGoogleAccountKey, then passes the uploaded bytes to the
	 * server instance to install.
	 */
	private void saveLicense(HashMap<String, Object> map,
			HttpServletRequest req, HttpServletResponse resp) throws IOException, GwtServerException {
		String sessionId = (String)map.get("sessionId");
		
		GwtSessionAuthScheme authScheme = new GwtSessionAuthScheme();
		authScheme.setSession(sessionId);
		try {
			if(!ServerInstance.isAdmin(req, getServletContext(), authScheme)){
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			FileItem licItem = (FileItem)map.get("license");
			ServerInstance.getServerInstance(getServletContext()).saveNewLicense(licItem.get());
			resp.getWriter().write("ok");
		} catch (GwtEAuth e) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private void saveAttachments(HttpServletRequest req,
			HashMap<String, Object> map, HttpServletResponse resp) throws IOException, GwtServerException {
		String sessionId = (String)map.get("sessionId");
		// A missing or non-numeric parentId throws NumberFormatException, which doPost answers as
		// a wrong parameter value.
		Long parentId = new Long( (String)map.get("parentId") );

		ModificationRequest modReq = new ModificationRequest();
		modReq.setParentId(parentId);
		SessionAuthScheme scheme = new SessionAuthScheme();
		scheme.setSession(sessionId);
		modReq.setScheme(scheme);
		
		// var operation[i] file[i] name[i] id[i]
		int i = 0;
		// Operations are read by index from 0 upward, and the loop stops at the first missing
		// "operationN" field. So fields after a gap in the numbering are ignored.
		while(true){
			String operationValue = (String)map.get("operation" + String.valueOf(i));
			if(operationValue == null)
				break;
			FileItem fileItem = (FileItem)map.get("file" + String.valueOf(i));
			Operation op = new Operation();
			String operationString = (String) map.get("operation" + String.valueOf(i));
			String idString = (String) map.get("id" + String.valueOf(i));
			String baseFileName = getBaseFileName((String) map.get("name" + String.valueOf(i)));
			
			byte[] fileData = fileItem.get();
			if("new".equals(operationString)){
    			ClientId clientId = new ClientId();
    			// A new row has no server id yet, so it gets the client id "new:N" using its index
    			// within this request.
    			clientId.setClientId("new:" + String.valueOf(i));
    			op.setId(clientId);
    			op.setTarget("com.beldevex.server.plugins.kernel.files.FTAttachment");
    			op.getProps().put("name", baseFileName);
    			op.getProps().put("attachment_data", fileData );
        	}else{

        		if("delete".equals(operationString)){
	                if(idString == null){
	        			resp.getWriter().write("ID not defined for delete operation");
	                	return;
	                }
        			op.setId(new Long(idString));
        			op.setTarget("com.beldevex.server.plugins.kernel.files.FTAttachment");
        			// Delete and restore only toggle is_active ("0" or "1"), so the stored data is
        			// kept.
        			op.getProps().put("is_active", "0");
        		}else if("restore".equals(operationString)){
	                if(idString == null){
	        			resp.getWriter().write("ID not defined for delete operation");
	                	return;
	                }
        			op.setId(new Long(idString));
        			op.setTarget("com.beldevex.server.plugins.kernel.files.FTAttachment");
        			op.getProps().put("is_active", "1");
        		}else if("modify".equals(operationString)){
        			if(idString == null){
	        			resp.getWriter().write("ID not defined for delete operation");
	                	return;
	                }
        			op.setId(new Long(idString));
        			op.setTarget("com.beldevex.server.plugins.kernel.files.FTAttachment");
        			// Modify replaces only the data; the stored name stays unchanged.
        			op.getProps().put("attachment_data", fileData );
        		}else{
        			// Any error inside the loop returns before the request is executed, so none of
        			// the batch's operations are applied.
        			resp.getWriter().write("Unknown operation: " + escapeHtml(operationString));
	                return;
        		}
        	}			
			modReq.getOps().add(op);
			
			i++;
		}
        
        try {
			ModificationRequestHandler mrh = new ModificationRequestHandler();
			// All collected operations go to the server in one ModificationRequest. Results and
			// failures are reported as plain text with the default status.
			ServerInstance.executeOperation(req, getServletContext(), mrh, modReq);
			resp.getWriter().write("ok");
		} catch (GwtEAuth e) {
			resp.getWriter().write("Authentication error");
		} catch (BasicServer.ServerException e) {
			m_logger.error("Attachement save failed: " + e.getMessage(), e);
			resp.getWriter().write("Server error");
		}
	}
}

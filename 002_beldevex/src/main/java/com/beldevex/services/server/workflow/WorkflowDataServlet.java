/*
 * Serves workflow icons over HTTP GET and stores uploaded icons sent by multipart POST. init loads
 * a fallback GIF, an extension-to-MIME map and the upload size limit, which every later request
 * reads. doGet parses the raw query string and chooses a lookup by fn (package icon, status icon
 * or transition icon). Each lookup runs inside the server's system mode and returns base64 data
 * from the package's icon map plus the package file's modified time. outputIcon then decodes and
 * streams that data, and outputDefaultIcon is used whenever nothing is found. doPost collects the
 * form parts, and saveField shrinks the image to a 16x16 PNG, stores it through RequestUtils and
 * echoes it back.
 */
package com.beldevex.services.server.workflow;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.cfg.AppSettings;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Base64;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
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

/**
 * This servlet outputs workflow package, status and transition icons
 * (GET with fn=icon, fn=wsicon or fn=wticon) and accepts icon uploads (POST).
  */
public class WorkflowDataServlet extends HttpServlet {
	
	private static final long serialVersionUID = 6031384815601052348L;
	private static Log m_logger = LogFactory.getLog( WorkflowDataServlet.class );
	/**
	 * Upper bound in bytes for each uploaded file part, read from the application settings in init
	 * and compared in doPost.
	 */
	private Long m_maxAttachmentSize;

	/**
	 * Properties for extension to MIME type map
	 */
	private Properties m_mime;
	
	/**
	 * Contents of default icon, if no icon is set
	 */
	byte[] m_defaultIcon;
	/**
	 * Modification date of default icon file
	 */
	long m_defaultAvatarModifiedDate;
	
	public WorkflowDataServlet() {
		super();		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The fallback icon is read from the web app's skin folder and kept in memory, so every
		// response that needs it is served without touching the disk again.
		File defaultIconFile = new File( getServletContext().getRealPath("/skins/blue/ui"), "trans.gif");
		// The buffer is sized from the file length before the file is opened; a missing file gives
		// length 0 and so an empty buffer.
		m_defaultIcon = new byte[(int)defaultIconFile.length()];
		FileInputStream in;
		try {
			in = new FileInputStream( defaultIconFile );
			try {
				m_defaultAvatarModifiedDate = defaultIconFile.lastModified();
				in.read(m_defaultIcon);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// A missing or unreadable default icon is only logged and init carries on;
			// outputDefaultIcon then sends whatever m_defaultIcon holds.
			m_logger.error("Can't open default file for reading: " + defaultIconFile.getAbsolutePath(), e);
		}
		
		String basePath = getServletContext( ).getRealPath("/");
		m_mime = new Properties();
		try {
			// The mimetypes-file init parameter is resolved relative to the web app root. Unlike
			// the default icon, failing to load this map aborts servlet start-up.
			String initParam = getInitParameter("mimetypes-file");
			File f = new File( basePath, initParam );
			FileInputStream mimeIn = new FileInputStream( f.getAbsolutePath() );
			try {
				m_mime.load( mimeIn ); //$NON-NLS-1$
			}
			finally {
				mimeIn.close();
			}
		}
		catch (IOException e) {
			throw new ServletException( e );
		}
		m_maxAttachmentSize = AppSettings.loadEvtaNixSettings(m_logger, getServletContext()).getMaxAttachmentSize();

		m_logger.debug( "WfImgServlet servlet initialized" ); //$NON-NLS-1$
	}

	private String getMimeType(String path) {
		
		// The key is the text after the last dot, lowercased; "Logo.PNG" gives "png". With no dot,
		// lastIndexOf returns -1, so the whole lowercased path becomes the key. Keys missing from
		// the map fall back to octet-stream.
		String ext = path.substring( path.lastIndexOf( '.' ) + 1, path.length() ).toLowerCase( ); //$NON-NLS-1$
		if( m_mime.containsKey( ext ) ) {
			return m_mime.get( ext ).toString( );
		}
		return "application/octet-stream"; //$NON-NLS-1$
	}


	/**
	 * Parses query string into string map
	 * @param query - string to parse
	 * @return parsed query string elements
	 */
	private HashMap<String, String> parseParameters(String query) {
		// The query must not be null. Pairs split on '&' and then '='; "a=1&b&c=x=y" yields a→"1"
		// and b→"", while c is dropped because it splits into three pieces. A repeated name keeps
		// its last value.
		HashMap<String, String> params = new HashMap<String, String>(); 
		
		try {
			String[] part = query.split("&");  //$NON-NLS-1$
	
			for(int i = 0; i < part.length; i++ ) {
				String[] p = part[i].split("=");  //$NON-NLS-1$
				if( p.length == 2 ) {
					params.put( URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8") ); //$NON-NLS-1$//$NON-NLS-2$
				}
				else if( p.length == 1 ) {
					params.put( URLDecoder.decode(p[0], "UTF-8"), "" ); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this wrap exists only to
			// satisfy the checked exception.
			throw new RuntimeException( e );
		}

		return params;
	}

	/**
	 * Outputs default icon to http responce based on request modification parameters
	 * @param request request to asnwer
	 * @param resp
	 * @throws FileNotModified
	 * @throws IOException
	 */
	private void outputDefaultIcon(HttpServletRequest request,
			HttpServletResponse resp) throws FileNotModified, IOException {
		// If the client's copy is current this throws FileNotModified before any body is written,
		// and doGet turns that into 304. The GIF type set here replaces any type doGet set
		// earlier.
		RequestUtils.doModificationHeaders( m_defaultAvatarModifiedDate, request, resp);
		resp.setContentType( "image/gif" );
		resp.setContentLength( m_defaultIcon.length );
		BufferedOutputStream out = new BufferedOutputStream( resp.getOutputStream() );
		try {
			out.write(m_defaultIcon);
		}
		finally {
			if( out != null ) {
				out.close( );
			}
		}
	}

	/**
	 * Outputs icon to http responce based on request modification parameters 
	 * @param request
	 * @param resp
	 * @param data - icon data encoded with java base64
	 * @param modified - modification date for request modification 
	 * checking
	 * @throws FileNotModified
	 * @throws IOException
	 */
	private void outputIcon(HttpServletRequest request,	HttpServletResponse resp, String data, long modified) throws FileNotModified, IOException {
		
		// Modification headers are checked before the base64 decode, so an unchanged icon is never
		// decoded. The content type is left to the caller.
		RequestUtils.doModificationHeaders( modified, request, resp);
		byte [] buf;
		
		buf = Base64.decode(data);

		// Output the file
		resp.setContentLength( buf.length );
		BufferedOutputStream out = new BufferedOutputStream( resp.getOutputStream() );

		try {
			out.write( buf );
		}
		finally {
			if( out != null ) {
				out.close( );
			}
		}
	}

	/**
	 * Icon lookup result: data is the base64 string from the package's icon map, and modified is
	 * the timestamp of the package's file record.
	 */
	public static class IconInfo {
		public String data;
		public Long modified;
	}
	/**
	 * wfpId is the file id of the workflow package. Returns null when the package is not found,
	 * has no icon map, or the server call fails. data stays null when the key is absent, which
	 * doGet treats as "use the default icon".
	 */
	IconInfo getIconInfo(Long wfpId, String iconName) {
		
		try {
			
			Server server = ServerInstance.getServerInstance(getServletContext()).getServer();
			// System mode is entered before any cache or filesystem access and is always left in
			// the finally block below, including on the early null returns.
			server.enterModeSystem(IBasicServer.Mode.Running);
			try {
				IWFPCache wfCache = ApiStack.getInterface(IWFPCache.class);
				WFP wfp;
				try {
					wfp = wfCache.getWFPByFileId(wfpId);
					IFileApi.IGeneral filesystemApi = ApiStack.getInterface(IFileApi.IGeneral.class);
					IconInfo iconInfo = new IconInfo();
					Map<String, String> icons = wfp.getIcons();
					if (null == icons) 
						return null; //return null if icons are not set
					iconInfo.data = icons.get(iconName);
					// The timestamp belongs to the whole package file, so changing any icon in the
					// package changes the modified time of every icon in it.
					iconInfo.modified = (Long) filesystemApi.getTableField(wfpId, TFile.class.getName(), TFile.modified.getName()); 
					return iconInfo;
				} catch (IWFPCache.EWorkflowNotFound e) {
					return null;
				}
			}
			finally{
				server.leaveModeSystem();
			}
		} catch (GwtServerException e) {
			return null;
		}
	}

	/**
	 * Adds the icon key so the caller can derive the MIME type from the key's extension.
	 */
	public static class IconInfoEx extends IconInfo {
		public String name;
		
	}
	
	/**
	 * Locates the workflow by id and takes its parent package for the icon map. The status is
	 * found by a linear scan comparing ids, and the first match wins. Returns null if the
	 * workflow, the status or the icon map is missing.
	 */
	IconInfoEx getStatusIconInfo(Long wfId, Long statusId) {
		
		try {
			
			Server server = ServerInstance.getServerInstance(getServletContext()).getServer();
			server.enterModeSystem(IBasicServer.Mode.Running);
			try {
				IWFPCache wfCache = ApiStack.getInterface(IWFPCache.class);
				WFPWorkflow wf;
				try {
					wf = wfCache.getWorkflowById(wfId);
					WFP wfp = (WFP) wf.ggetParent();

					WFPStatus status = null;
					for( WFPStatus wfpStatus: wf.getStatuses().values() ){
						if( statusId.equals(wfpStatus.getId()) ){
							status = wfpStatus;
							break;
						}
					}
					
					if( status == null ){
						return null;
					}
					
					IFileApi.IGeneral filesystemApi = ApiStack.getInterface(IFileApi.IGeneral.class);
					IconInfoEx iconInfo = new IconInfoEx();
					Map<String, String> icons = wfp.getIcons();
					if (null == icons) 
						return null; //return null if icons are not set
					iconInfo.data = icons.get(status.getIconKey());
					iconInfo.name = status.getIconKey();
					// Only the package id is known here, so the cache maps it to the package's
					// file id before the modified time is read.
					iconInfo.modified = (Long) filesystemApi.getTableField(wfCache.getFileIdByWFPId(wfp.getId()), TFile.class.getName(), TFile.modified.getName()); 
					return iconInfo;
				} catch (IWFPCache.EWorkflowNotFound e) {
					return null;
				}
			}
			finally{
				server.leaveModeSystem();
			}
		} catch (GwtServerException e) {
			return null;
		}
	}

	/**
	 * Same flow as getStatusIconInfo, except that transitions are matched by their string key
	 * rather than a numeric id.
	 */
	IconInfoEx getTransitionIconInfo(Long wfId, String trid) {
		
		try {
			
			Server server = ServerInstance.getServerInstance(getServletContext()).getServer();
			server.enterModeSystem(IBasicServer.Mode.Running);
			try {
				IWFPCache wfCache = ApiStack.getInterface(IWFPCache.class);
				WFPWorkflow wf;
				try {
					wf = wfCache.getWorkflowById(wfId);
					WFP wfp = (WFP) wf.ggetParent();

					WFPTransition transition = null;
					for( WFPTransition wfpTransition: wf.getTransitions().values() ){
						if( trid.equals(wfpTransition.getKey()) ){
							transition = wfpTransition;
							break;
						}
					}
					
					if( transition == null ){
						return null;
					}
					
					IFileApi.IGeneral filesystemApi = ApiStack.getInterface(IFileApi.IGeneral.class);
					IconInfoEx iconInfo = new IconInfoEx();
					Map<String, String> icons = wfp.getIcons();
					if (null == icons) 
						return null; //return null if icons are not set
					iconInfo.data = icons.get(transition.getIconKey());
					iconInfo.name = transition.getIconKey();
					iconInfo.modified = (Long) filesystemApi.getTableField(wfCache.getFileIdByWFPId(wfp.getId()), TFile.class.getName(), TFile.modified.getName()); 
					return iconInfo;
				} catch (IWFPCache.EWorkflowNotFound e) {
					return null;
				}
			}
			finally{
				server.leaveModeSystem();
			}
		} catch (GwtServerException e) {
			return null;
		}
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		req.setCharacterEncoding("UTF-8");
		// The query string is parsed by hand instead of with getParameter, and names and values
		// are decoded as UTF-8.
		HashMap<String, String> par = parseParameters( req.getQueryString( ) );

		String fn = par.get("fn"); //$NON-NLS-1$
		
		try {
			if( "icon".equals( fn ) ) { //$NON-NLS-1$

				String name = par.get("k"); //$NON-NLS-1$
				String id = par.get("id"); 
				if (null == id) {
					m_logger.warn("ID not specified"); //$NON-NLS-1$
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				// A non-numeric id makes Long.parseLong throw NumberFormatException, which the
				// catch below answers with 400.
				IconInfo iconInfo = getIconInfo(Long.parseLong(id), name);
				
				// The MIME type comes from the requested key k; k=ok.png gives the mapping for
				// "png". If the default icon is sent instead, it overrides this with image/gif.
				resp.setContentType( getMimeType( name ) );
				if( iconInfo == null || iconInfo.data == null ) {
					outputDefaultIcon(req, resp);
					return;
				}
				
				outputIcon( req, resp, iconInfo.data, iconInfo.modified);
				return; 
			}
			
			if( "wsicon".equals( fn ) ){
				String wfId = par.get("w");
				String stId = par.get("s");

				if (null == wfId) {
					m_logger.warn("Workflow ID not specified"); //$NON-NLS-1$
					resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}
				
				if (null == stId) {
					m_logger.warn("Status ID not specified"); //$NON-NLS-1$
					resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				IconInfoEx iconInfo = getStatusIconInfo(Long.parseLong(wfId), Long.parseLong(stId));
				
				// The name is also required, because it supplies the extension for the MIME type
				// set next.
				if( iconInfo == null || iconInfo.name == null || iconInfo.data == null ) {
					outputDefaultIcon(req, resp);
					return;
				}
				resp.setContentType( getMimeType( iconInfo.name ) );
				
				outputIcon( req, resp, iconInfo.data, iconInfo.modified);
				return; 
			}

			if( "wticon".equals( fn ) ){
				String wfId = par.get("w");
				String trId = par.get("t");

				if (null == wfId) {
					m_logger.warn("Workflow ID not specified"); //$NON-NLS-1$
					resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				if (null == trId) {
					m_logger.warn("Transition key not specified"); //$NON-NLS-1$
					resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				IconInfoEx iconInfo = getTransitionIconInfo(Long.parseLong(wfId), trId);
				
				if( iconInfo == null || iconInfo.name == null || iconInfo.data == null ) {
					outputDefaultIcon(req, resp);
					return;
				}
				resp.setContentType( getMimeType( iconInfo.name ) );
				
				outputIcon( req, resp, iconInfo.data, iconInfo.modified);
				return; 
			}

		} catch (FileNotModified e) {
			// Order matters: FileNotModified and NumberFormatException are caught before the
			// catch-all Throwable, which logs the error and answers 500.
			resp.sendError( HttpServletResponse.SC_NOT_MODIFIED );
			return;
		} catch (NumberFormatException e) {
			resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return;
		} catch (Throwable til) {
			m_logger.error(til.getMessage(), til);
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			return;            
		}
		
		// An unknown or missing fn falls through, and the method returns without writing a body or
		// setting an error status.
		return;
	}

    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, IOException {
        m_logger.debug("-> WfImgServlet.doPost"); //$NON-NLS-1$
        try {
            // Uses commons-fileupload with the factory's default memory and temp-file thresholds.
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            FileItem fileItem = null;
            List<?> items;
            try {
            	items = upload.parseRequest(request);
            }
            catch (FileUploadException e) {
                m_logger.error("file upload failed: " + e.getMessage(), e); //$NON-NLS-1$
                response.getWriter().write( "Server error (parseRequest): " + e.getMessage() ); //$NON-NLS-1$
                return;
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Form fields are stored as UTF-8 strings and file parts as FileItem objects, both
            // keyed by field name. A repeated field name keeps its last part.
            for( FileItem it : (List<FileItem>)items ) {
            	if( it.isFormField() ) {
            		params.put( it.getFieldName(), it.getString("UTF-8") ); //$NON-NLS-1$
            	}
            	else {
            		// The size check runs only after the whole request has been parsed. One
            		// oversized file part aborts the request with a plain-text message.
            		if( it.getSize() > m_maxAttachmentSize ) {
            			response.getWriter().write( "File size too large" ); //$NON-NLS-1$
            			return;
            		}
            		params.put( it.getFieldName(), it );
            	}
            }
            
            try {
				saveField(params, request, response);
			} catch (Exception e) {
				m_logger.error("Error saving data", e);
                response.setContentType("text/html;charset=utf-8");
                response.setCharacterEncoding("utf-8");
				response.getWriter().write( "Error: " + escapeHtml( e.getMessage() ) ); //$NON-NLS-1$
                return;
			}
        }
        finally {
            m_logger.debug("<- WfImgServlet.doPost"); //$NON-NLS-1$
        }
        
    }

	/**
	 * The ampersand is replaced first, so the entities added afterwards are not escaped again;
	 * "a<b & c" becomes "a&lt;b &amp; c".
	 */
	private static String escapeHtml(String s) {
		if( s == null ) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); //$NON-NLS-1$
	}

	/**
	 * File.getName strips only the server's own path separator, so a Windows client path survives
	 * on other servers. If the name holds a colon or a double backslash and also a backslash,
	 * everything after the last backslash is kept; "C:\dir\a.png" becomes "a.png". A name with
	 * backslashes but neither marker is returned unchanged.
	 */
	protected String getBaseFileName(String filePath)
	{
		String ret;
		
		File f = new File(filePath);
		ret = f.getName();
		
		int	colonPos  = ret.indexOf(":");
		if (colonPos == -1) {
			colonPos = ret.indexOf("\\\\");
		}
		int  backSlashPos = ret.lastIndexOf("\\");
		if (colonPos > -1 && backSlashPos > -1) {
			//assume that this is a full path including the drive letter or computer name
			ret = ret.substring(backSlashPos + 1);
		}
		return ret;
	}
    	
	/**
	 * Converts an image into a 16x16 PNG icon
	 * @param image - image to process
	 * @return PNG file contents as byte array
	 */
	public static byte[] convertIcon( byte [] image ) {
		try {
			// ImageIO.read returns null for formats it cannot decode, so such input fails at
			// getWidth and lands in the catch below.
			BufferedImage input = ImageIO.read(new ByteArrayInputStream( image ));
			final int inputWidth = input.getWidth();
			final int inputHeight = input.getHeight();
			int width, height;
			if( inputWidth > inputHeight ) {
				width = height = inputHeight;
			}
			else {
				width = height = inputWidth;
			}
			
			// Draw the image onto a square canvas preserving transparency
			BufferedImage svg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			// The whole input is scaled, not cropped, into a square whose side is the smaller
			// dimension. A 40x20 image is squeezed into 20x20 and then scaled to 16x16. The Src
			// composite copies alpha instead of blending it with the empty canvas.
			Graphics2D svgGr = svg.createGraphics( );
			svgGr.setComposite(AlphaComposite.Src);
			svgGr.drawImage(input, 0, 0, width, height, null);

			svgGr.dispose( );
			
			BufferedImage snormal = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D normGr = snormal.createGraphics( );
			normGr.setComposite(AlphaComposite.Src);
			normGr.drawImage(svg, 0, 0, 16, 16, null);
			
			normGr.dispose( );
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write( snormal, "png", bos ); //$NON-NLS-1$
			
			return bos.toByteArray( );
		}
		catch (Exception e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}    
    
	private void saveField( HashMap<String, Object> params, HttpServletRequest request, HttpServletResponse response )
		throws IOException, GwtServerException, Exception {
		// Only operation=getIconData is handled; any other value gets 400. The form must carry the
		// fields file, id, name and sessionId.
		String oper = (String )params.get( "operation" ); //$NON-NLS-1$
		if( "getIconData".equals( oper ) ) { //$NON-NLS-1$
			FileItem fi = (FileItem) params.get("file"); //$NON-NLS-1$
			String wfpId = (String) params.get("id"); //$NON-NLS-1$
			String iconKey = (String) params.get("name");
			String sessionId = (String) params.get("sessionId"); //$NON-NLS-1$
			// The image is converted before id is parsed, so a bad image is reported before a bad
			// id.
			String iconData64 = Base64.encodeBytes(convertIcon(fi.get()));
			Long wfpIdLong = Long.parseLong(wfpId);

			// The store call runs under the session id taken from the form, not the HTTP session
			// of this request.
			SessionAuthScheme ba = new SessionAuthScheme();
			ba.setSession(sessionId);
			RequestUtils.addWorkflowPkgIcon(request, getServletContext(), ba, wfpIdLong, iconKey, iconData64);
			// The reply is "ok", a newline, then the stored base64 PNG, so the client can show the
			// converted icon without fetching it again.
			response.getWriter().write("ok\n");
			response.getWriter().write(iconData64);
			return;
		}
		response.sendError( HttpServletResponse.SC_BAD_REQUEST );
	}
	
}

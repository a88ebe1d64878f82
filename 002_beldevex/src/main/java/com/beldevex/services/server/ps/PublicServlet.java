/*
 * Serves GET requests for public pages. It builds one PSContext from the request, the response,
 * the servlet context, the user's preferred locale, the auth scheme and the dictionary, then picks
 * a view from the "f" parameter. A numeric f renders that file with FilePSView; a missing or
 * non-numeric f renders the root page with RootPSView. Each view runs controller before view, so
 * data loading and modification checks finish before any page output. Exceptions from either step
 * become HTTP status codes: GwtEAuth gives 203, FileNotFoundException 404, FileNotModified 304,
 * and GwtServerException or anything else 500.
 */
package com.beldevex.services.server.ps;

import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.services.server.ps.view.FilePSView;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.RootPSView;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.RequestUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PublicServlet extends HttpServlet {
	
    private static final long serialVersionUID = 3463534875589903905L;
    private static Logger m_logger = Logger.getLogger(PublicServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
        m_logger.debug("PublicServlet servlet initialized");
	}
	    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {
		
		PSContext ctx = new PSContext();
		ctx.setRequest(req);
		ctx.setResponse(resp);
		ctx.setServletContext(getServletContext());
		// The locale is stored in the context and passed to the dictionary lookup, so page text
		// and date formats follow the same locale.
		Locale locale = RequestUtils.getUserPreferredLocale(req, false);
		ctx.setLocale(locale);
		resp.setContentType("text/html;charset=utf-8");    
		resp.setCharacterEncoding("utf-8");
		
		
		// Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
		// a missing "f" and "f=abc" both leave id at 0, while "f=42" gives 42.
		String strId = req.getParameter("f");
		Long id = new Long(0);
		try {
			id = Long.parseLong(strId);
		} catch (NumberFormatException e) {
			id = new Long(0);
		}		
		
		
        AuthScheme scheme = RequestUtils.getSchemeForRequest(req);
        ctx.setAuthScheme(scheme);

		try {
	        ctx.setFileId(id);
    		LocaleStrings strings = RequestUtils.getDictionary(scheme, req, getServletContext(), locale);
    		ctx.setDictionary(strings);
    		// strId is parsed again so that a NumberFormatException chooses the root page; "f=0"
    		// parses and still goes to FilePSView with id 0.
    		try {
    	        ctx.setFileId(Long.parseLong(strId));
    	        
    	        FilePSView view = new FilePSView();
    	        view.controller(ctx);
    	        view.view(ctx);
    		} catch(NumberFormatException e) {
    	        ctx.setFileId(new Long(0));
    	        
    	        RootPSView view = new RootPSView();
    	        view.controller(ctx);
    	        view.view(ctx);
    		}			
		} catch (GwtEAuth e) {
	    	m_logger.error("EAuth ", e);	
	    	resp.sendError(203);
		} catch (GwtServerException e) {
	    	m_logger.error(e.getMessage(), e);
	    	resp.sendError(500);
		} catch (FileNotFoundException e) {
	    	m_logger.warn("PublicServlet.doGet: File not found: " + strId);
	    	resp.sendError(404);			
		} catch (FileNotModified e) {
	    	// A not-modified result is not logged, unlike the other failures.
	    	resp.sendError(304);
		} catch (Throwable t) {
	    	m_logger.error(t.getMessage(), t);
	    	resp.sendError(500);
		}							
	}
        
}

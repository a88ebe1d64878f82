/*
 * Confirms an account from a GET link that carries "s" and "id" parameters. The id is parsed as a
 * numeric object id and becomes the parent of a collection-view request, sent as Guest, to the
 * registration-confirmation plugin with "s" as its only argument. Success is judged only by the
 * call returning without an exception, after which a small HTML page links to the configured
 * server URL. Missing parameters or a non-numeric id give 400, authentication failures give 403,
 * and server errors are logged and give 500.
 */
package com.beldevex.services.server.registration;

import com.beldevex.cfg.AppSettings;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.util.ServerInstance;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrationServlet extends HttpServlet {
	
	private static final long serialVersionUID = 6031384815601052348L;
	
	private static Log m_logger = LogFactory.getLog(RegistrationServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		m_logger.debug("RegistrationServlet servlet initialized");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String salt = req.getParameter("s");
		String user = req.getParameter("id");
		m_logger.debug("Salt: " + salt + ", id:" + user);
		
		Long userId = null;
		
		// Both parameters must be present; if either is null the servlet answers 400 without
		// contacting the server.
		if (salt != null && user != null) {
			try {
				userId = new Long(user);
			}
			catch(Exception e) {
				resp.sendError(400);
				return;
			}
			
			try {
				CollectionViewRequest request = new CollectionViewRequest();
				PlainAuthScheme pas = new PlainAuthScheme();
				pas.setUserName("Guest");
				pas.setPassword("");
				request.setScheme(pas);				
				request.setParentId(userId);
				request.setTarget("com.beldevex.server.plugins.kernel.cd.ConfirmRegistration");
				request.getArgs().add(salt);
				// The "dummy" column is requested, but the response is discarded, so only the
				// absence of an exception counts as success.
				request.getColumns().add("dummy");
				
				CollectionViewRequestHandler handler = new CollectionViewRequestHandler ();
				ServerInstance.executeOperation(req,
						getServletContext(), handler, request);
				
			    resp.setContentType("text/html");
			    resp.setHeader("Cache-Control", "no-cache");
			    resp.setHeader("Pragma", "no-cache");
			    resp.setDateHeader("Expires", 0);
			    	
			    String redirectUrl = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.SERVERURL);
			    // "?r=1" is appended to the configured URL before MessageFormat puts it in place
			    // of {0} in the link.
			    redirectUrl += "?r=1";
			    	
			    String out = "<center>Your account successfully activated<br /><br /><a href=\"{0}\">Click here</a> to start working with Project Kaiser.</center>";
			    out = MessageFormat.format(out, redirectUrl);
			    resp.getWriter().write(out);
			}	
			catch(GwtEAuth e) {
				resp.sendError(403);
			}
			catch (GwtServerException e) {
				m_logger.error(e.getMessage(), e);
				resp.sendError(500);
			}
		}
		else {
			resp.sendError(400);
		}
	}
}

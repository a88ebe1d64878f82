/*
 * Handles a GET link that carries an "s" parameter by sending one modification request to the
 * server as the Guest user, then writing a small HTML page that links back to the configured
 * server URL. The request holds a single operation aimed at the password-recovery confirmation
 * plugin, with the parameter value as its "name" property. An authentication failure maps to 403,
 * a server error is logged and maps to 500, and a missing parameter maps to 400.
 */
package com.beldevex.services.server.recovery;

import com.beldevex.cfg.AppSettings;
import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.util.ServerInstance;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecoveryServlet extends HttpServlet {
	
	private static final long serialVersionUID = 8043349743304745312L;
	
	private static Log m_logger = LogFactory.getLog(RecoveryServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String salt = req.getParameter("s");
		m_logger.debug("Salt: " + salt);

		// Only the parameter's presence is checked; an empty value is still passed on to the
		// server.
		if (salt != null) {
			try {
				Operation op = new Operation();
				ClientId clientId = new ClientId();
				clientId.setClientId("new:1");
				op.setId(clientId);
				op.setTarget("com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryConfirmation");
				op.setProp("name", salt);

				ArrayList<Operation> ops = new ArrayList<Operation>();
				ops.add(op);
				
				ModificationRequest request = new ModificationRequest();
				PlainAuthScheme pas = new PlainAuthScheme();
				pas.setUserName("Guest");
				pas.setPassword("");
				request.setScheme(pas);
				request.setParentId(FileConstants.ID_DB_ROOT);
				// The operation list is attached under the DB root object, and the Guest scheme
				// with an empty password authenticates the whole request.
				request.setOps(ops);
				
				ModificationRequestHandler handler = new ModificationRequestHandler ();
				ServerInstance.executeOperation(req, getServletContext(), handler, request);
				
				// Headers are set only after the operation returns without an exception, so a
				// failure never reaches the success page. Together the three headers ask clients
				// and proxies not to cache the reply.
				resp.setContentType("text/html");
				resp.setHeader("Cache-Control", "no-cache");
				resp.setHeader("Pragma", "no-cache");
				resp.setDateHeader("Expires", 0);
				
		    	String redirectUrl = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.SERVERURL);
		    	// "?r=1" is appended to the configured URL, so a base setting X becomes X?r=1 in
		    	// the link.
		    	redirectUrl += "?r=1";

		    	String out = "<center>Your password recovery request successfully approved.<br /><br /><a href=\"{0}\">Click here</a> to return to Project Kaiser.</center>";
		    	// MessageFormat puts the redirect URL in place of {0} in the anchor's href.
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

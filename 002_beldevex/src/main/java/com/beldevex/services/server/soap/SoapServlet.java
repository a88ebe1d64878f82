package com.beldevex.services.server.soap;

import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.soap.PKApi;
import com.beldevex.services.util.ServerInstance;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SoapServlet extends HttpServlet {

	private static final long serialVersionUID = 6031384815601052348L;

	private static Logger m_logger = Logger.getLogger(SoapServlet.class);

	private PKApi m_pkApi;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
	   super.init(config);
	   m_pkApi = new PKApi();
	   try {
		m_pkApi.initServlet(config);
	   } catch (Throwable e) {
		m_logger.error(e, e);
	   }
	   m_logger.debug("SoapServlet servlet initialized");
	}
	
	/**
	 * This is the servlet GET method.
	 * @param req  http servlet request
	 * @param resp http servlet response
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		setServer();
		m_pkApi.doRequest(req, resp);
	}
	
	/**
	 * This is the servlet POST method.
	 * @param req  http servlet request
	 * @param resp http servlet response
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	IOException {
		setServer();
		m_pkApi.doRequest(req, resp);
	}

	/**
	 * Gives PKApi the server running now: at init there is none while the setup screens run.
	 */
	private void setServer() throws ServletException {
		try {
			m_pkApi.setServer(ServerInstance.getServerInstance(getServletContext()).getServer());
		} catch (GwtServerException e) {
			throw new ServletException(e);
		}
	}
}

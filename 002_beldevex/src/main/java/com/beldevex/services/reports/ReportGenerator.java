package com.beldevex.services.reports;

import com.beldevex.common.datasets.DbDatasetFactory;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.document.render.ViewRenderer;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.gwtintf.IGwtGetDatasetExecutor;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.util.Locale;

import javax.servlet.ServletContext;

/**
 * Renders a report ticket to a complete HTML page. The dataset executor answers synchronously,
 * so the page is ready when generate returns.
 */
public class ReportGenerator {

	private String m_result;

	/**
	 * Renders the report.
	 * @param ticket the report document
	 * @param executor runs the dataset requests of the report
	 * @param locale the user's locale, for dates
	 * @param strings the user's dictionary
	 * @param cp the report arguments and the application URL
	 * @param context the servlet context, for the datasets and the server URL
	 */
	public void generate(TicketDef ticket, IGwtGetDatasetExecutor executor, Locale locale,
			LocaleStrings strings, ConvertParameters cp, ServletContext context) throws GwtServerException {
		ServerInstance si = ServerInstance.getServerInstance(context);
		if (cp.getAppBaseURL() == null) {
			cp.setAppBaseURL(si.getServerUrl());
		}
		DbDatasetFactory factory = new DbDatasetFactory(executor, RequestUtils.getDatasets(context));
		ReportRendererConfig cfg = new ReportRendererConfig(locale, strings, executor.getSessionId());
		new ViewRenderer(factory, cfg).render(ticket, null, cp);

		String base = si.getServerUrl() == null ? "" : si.getServerUrl();
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/>\n");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(base).append("/css/wiki.css\"/>\n");
		sb.append("<script type=\"text/javascript\" src=\"").append(base).append("/js/wiki.js\"></script>\n");
		for (WebContentFile script : cfg.getScripts()) {
			sb.append("<script type=\"text/javascript\" src=\"").append(si.getWebContentFile(script)).append("\"></script>\n");
		}
		sb.append("</head>\n<body class=\"report\">\n");
		if (cfg.getResult() != null) {
			sb.append(cfg.getResult());
		}
		sb.append("\n</body></html>\n");
		m_result = sb.toString();
	}

	/**
	 * The HTML page made by the last generate.
	 */
	public String getResult() {
		return m_result;
	}
}

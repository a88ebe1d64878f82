/*
 * Serves reports as HTML pages. A GET request either replays HTML already stored in the HTTP
 * session under the "g" key, or builds a saved report from "id", a file "fid" and optional "par"
 * arguments through ReportGenerator. A POST request decodes a JSON report definition from "data"
 * and renders it with a pivot or plain generator. Both build paths take the auth scheme, locale
 * and dictionary from the request and fetch data through the executor made by getExecutor.
 * Finished HTML is written through outputHtml.
 */
package com.beldevex.services.server.reports;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.cfg.AppSettings;
import com.beldevex.common.datasets.DbDatasetFactory;
import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.flexreports.FlexReportGenerator;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.config.FlexReportDeserializer;
import com.beldevex.document.flexreports.pivot.PivotReportGenerator;
import com.beldevex.document.flexreports.plain.PlainReportGenerator;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.gwtintf.IGwtGetDatasetExecutor;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.core.GwtAuthScheme;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionAuthScheme;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;
import com.beldevex.server.flexrept.ServerJSONParser;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.services.reports.ReportGenerator;
import com.beldevex.services.reports.ReportRendererConfig;
import com.beldevex.services.server.gwt.GwtStructCodec;
import com.beldevex.services.util.RequestUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The servlet to build report
 *
 */
public class ReportServlet extends HttpServlet {

	private static final long serialVersionUID = -1051152751185877457L;
	private static Log m_logger = LogFactory.getLog(ReportServlet.class);//TODO нормальный логгер

	/**
	 * This is the servlet initialization method.
	 * 
	 * @throws ServletException if an error occurs
	 */
	public void init(ServletConfig config) throws ServletException {
	   super.init(config);
	   m_logger.debug("ReportServlet servlet initialized");
	}

	/**
	 * Looks up the session attribute named by the guid and sends it unchanged as the page. A
	 * missing attribute gives 404, so the HTML must already be stored in this same session.
	 */
	private void reportByGuid(HttpServletRequest request,
			HttpServletResponse response, String guid)
			throws ServletException, IOException {
		String insens = (String)request.getSession().getAttribute(guid);
		if(insens!=null)
			outputHtml(response,insens);
		else
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * The auth scheme comes from the request and is also encoded to its GWT form for the dataset
	 * executor. ConvertParameters carries the server base URL, the fileId and the parsed arguments
	 * into ReportGenerator, and the generator's result is sent as HTML.
	 */
	private void reportById(HttpServletRequest request,
			HttpServletResponse response, Long reportId, Long fileId, String parameters)
			throws GwtServerException, GwtEAuth, IOException {
		AuthScheme scheme = RequestUtils.getSchemeForRequest(request);
		GwtAuthScheme gscheme = new GwtStructCodec(getServletContext()).encodeScheme(scheme);
		Locale locale = RequestUtils.getUserPreferredLocale(request, true);
		LocaleStrings strings = RequestUtils.getDictionary(scheme, request, getServletContext());
		
		TicketDef tdef = RequestUtils.readReport(getServletContext(), request,scheme, reportId);

		ConvertParameters cp = new ConvertParameters();
		cp.setAppBaseURL(AppSettings.getSetting(m_logger, getServletContext(), AppSettings.SERVERURL));
		cp.setFileId(fileId);
		
		// Arguments are key:value pairs separated by ';'. For example "a:1;b:'x y';t:10:30" gives
		// a=1, b=x y and t=10:30, because only the first ':' splits a pair. A piece without ':' is
		// skipped.
		if(parameters != null){
			for (String p: parameters.split(";")){
				String[] df = p.split(":", 2);
				if (df.length != 2) // @TODO устранить баг, когда в значенеии параметра есть ';'
					continue;
				String key= df[0];
				String value = df[1];
				// One surrounding quote is removed when the value starts with either ' or " and
				// ends with either, so the two marks need not match.
				if((value.startsWith("\"") || value.startsWith("'")) &&
						(value.endsWith("\"") || value.endsWith("'"))){
					value = value.substring(1, value.length() - 1);
				}
				cp.addArgValue(key, value);
			}
		}
		//Put fileId as fixed argument
		cp.getArgValues().put("com.beldevex.document.datasets.SystemDatasetParams.fileId", fileId.toString());
		// The fileId is put under a second key as well, so datasets looking under either name
		// receive it.
		cp.getArgValues().put("com.beldevex.ticket.datasets.SystemDatasetParams.fileId", fileId.toString());//TODO delete after datasets reorganization
		
		ReportGenerator generator = new ReportGenerator();
		// A null params list means the executor leaves each dataset request's own parameters
		// unchanged.
		generator.generate(tdef, getExecutor(gscheme, request, null), locale, strings, cp, getServletContext());
		outputHtml(response, generator.getResult());
	}

	/**
	 * Adapts RequestUtils.getDataset to the asynchronous executor interface, and the response is
	 * delivered synchronously through the callback. Each request gets the caller's scheme, and
	 * when params is not null those dataset parameters replace the request's own. Any Throwable is
	 * logged and passed to onFailure instead of being thrown, so callers learn of errors only
	 * through the callback.
	 */
	private IGwtGetDatasetExecutor getExecutor(final GwtAuthScheme gscheme, final HttpServletRequest httpRequest, final ArrayList<DatasetFactoryParam> params) {
		return new IGwtGetDatasetExecutor() {
			
			@Override
			public void getDataset(GwtGetDatasetRequest request,
					final AsyncCallback<GwtGetDatasetResponse> callback) {
				try{
					request.setScheme(gscheme);
					if (params!=null){
						request.getParams().setDatasetParams(params);
					}
					callback.onSuccess(RequestUtils.getDataset(getServletContext(), httpRequest, request));
				}catch(Throwable e){
					m_logger.error(e);
					callback.onFailure(e);
				}
				
			}

            @Override
            public String getSessionId() {
                // Only a session-based scheme has a session id. Other schemes yield an empty
                // string, which doPost passes into ReportRendererConfig.
                if(gscheme instanceof GwtSessionAuthScheme)
                    return ((GwtSessionAuthScheme)gscheme).getSession();
                return "";
            }
		};
	}

	private void outputHtml(HttpServletResponse resproxy, String html)
            throws IOException
    {
        // The declared charset and the writer's encoding are both UTF-8, so the bytes match the
        // header. The writer is flushed but not closed.
        resproxy.setContentType("text/html;charset=utf-8");
        resproxy.setCharacterEncoding("utf-8");
        OutputStreamWriter wr=new OutputStreamWriter(resproxy.getOutputStream(),"UTF-8");
        PrintWriter pr=new PrintWriter(wr);
        pr.print(html);
        pr.flush();
    }

	/**
	 * This is the servlet POST method.
	 * It read POST parameter 'data' as a JSON-encoded FlexReport and  
	 * render it to the HTML page showed in the browser
	 * @param req  http servlet request
	 * @param resp http servlet response
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	IOException {
		try {
		    String paramJSON = req.getParameter("data");
	        
	        FlexReportDeserializer deserializer = new FlexReportDeserializer(new ServerJSONParser());
	        FlexReportCfg frcfg = deserializer.deserialize(paramJSON);
	        
			AuthScheme scheme = RequestUtils.getSchemeForRequest(req);
			GwtAuthScheme gscheme = new GwtStructCodec(getServletContext()).encodeScheme(scheme);
			Locale locale = RequestUtils.getUserPreferredLocale(req, true);
			LocaleStrings strings = RequestUtils.getDictionary(scheme, req, getServletContext());

			IGwtGetDatasetExecutor executor = getExecutor(gscheme, req, frcfg.getParams());
			DbDatasetFactory dsFactory = new DbDatasetFactory(executor, RequestUtils.getDatasets(getServletContext()));
			
			ReportRendererConfig rendererCfg = new ReportRendererConfig(locale, strings, executor.getSessionId());
			FlexReportGenerator generator;
			// Report kind 0 selects the pivot generator; any other value selects the plain one.
			if (frcfg.getReportKind() == 0){
			    generator = new PivotReportGenerator(dsFactory, rendererCfg, frcfg);
			  }else{
			    generator = new PlainReportGenerator(dsFactory, rendererCfg, frcfg);
			  }
			generator.generate(); //Data requested here
			outputHtml(resp, generator.getHTML());
		} catch (Throwable e) {
			// Any failure, including unreadable JSON in "data", is logged and reaches the client
			// only as a bare 500.
			m_logger.error(e);
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * This is the servlet GET method.
	 * @param req  http servlet request
	 * @param response http servlet response
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse response)
	throws ServletException, IOException {
		String guid = req.getParameter("g");

		//?id=2&fid=4
		String idstr = req.getParameter("id");
		String fidstr = req.getParameter("fid");
		String paramfidstr = req.getParameter("par");
		// "g" takes precedence and id and fid are then ignored. Otherwise both id and fid are
		// needed, and anything else gives 400.
		if(guid!=null)
			reportByGuid(req, response, guid);
		else if(idstr!=null && fidstr!=null){
			Long reportid = null;
			Long fileid = null;
			// A non-numeric id or fid gives 400. Any other failure while building the report is
			// logged and gives 500.
			try {
				reportid = Long.parseLong(idstr);
				fileid = Long.parseLong(fidstr);
				reportById(req, response, reportid ,fileid , paramfidstr);
			} catch (NumberFormatException e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} catch(Throwable ex){
				m_logger.error(ex);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}else{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		
	}
	
}

/*
 * Publishes IPKApi over HTTP. initServlet builds the interface description, and doRequest then
 * either writes the WSDL or passes the request body to a RequestHandler, which decodes JSON or XML
 * and calls back into this object. login, insert, update and select turn plain arguments and a
 * session string into CollectionViewRequest or ModificationRequest objects. They funnel into
 * doCollectionView and doModification, which run a kernel handler in a server transaction through
 * the synchronized invoke.
 */
package com.beldevex.server.soap;

import com.beldevex.server.plugins.kernel.BasicRequestHandler;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.RequestWithSessionHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.soap.InterfaceDescription;
import com.beldevex.soap.InterfaceDescriptionGenerator;
import com.beldevex.soap.RequestHandler;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class PKApi implements IPKApi{
	/**
	 * Set through setServer and passed to every executeTransaction, so it must be set before any
	 * service call.
	 */
	private Server m_server;
	final static public String INTERFACE_DESCRIPTION_FILE = "InterfaceDescription.dat";
	final private static String PLAIN_SCHEME_PREFIX = "usrpwd:";
	/**
	 * Both stay null until initSoapDescription runs, and doRequest reads both, so initServlet must
	 * precede the first request.
	 */
	InterfaceDescriptionGenerator m_gen;
	InterfaceDescription m_desc;
	
	public void setServer(Server server){
		m_server = server;
	}
	
	public void setSoapNamespace(String soapNamespace) {
		m_ns = soapNamespace;
	}
	
	public void setSoapServiceName(String soapName) {
		m_name = soapName;
	}
	
	/**
	 * Defaults, read once by initSoapDescription; the setters only take effect if they are called
	 * before initServlet.
	 */
	private String m_ns = "http://pk.example/pk/soap/";
	private String m_name = PKApi.class.getSimpleName();;
	
    
    public void initServlet(ServletConfig config) throws ServletException {
    	initSoapDescription();
    }

    protected void initSoapDescription(){
    	m_gen = new InterfaceDescriptionGenerator(m_ns, m_name);
    	m_desc = m_gen.parse(null, IPKApi.class, IPKApi.class.getPackage());
    }
    
    public void doRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	ServletOutputStream out = resp.getOutputStream();
    	// The query string must equal "wsdl" exactly. A missing query or any other query,
    	// including extra parameters, is handled as a service call.
    	if ("wsdl".equals(req.getQueryString())){
    		Document wsdl = m_gen.generateWSDL(m_desc.getWsdlDescription(), req.getRequestURL().toString());
    		try {
    			resp.setContentType("text/xml; charset=utf-8");
    			m_gen.writeDocument(out, wsdl);
    		} catch (TransformerException e) {
    			e.printStackTrace();
    		}	
    	}
    	else{
    		doServiceCall(req, resp);
    	}
    }
    
    protected void doServiceCall(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ServletInputStream in = req.getInputStream();
		// A new handler is built per request; it dispatches each decoded operation by reflection
		// onto this object.
		RequestHandler reqHandler = new RequestHandler(m_gen, m_desc,new RequestHandler.ReflectServiceInvoker(this));
		ByteArrayOutputStream _return_bos = new ByteArrayOutputStream();
		// Exact match only: a header such as "text/json; charset=utf-8" does not equal
		// "text/json", so it takes the XML branch.
		if ("text/json".equals(req.getContentType())){
			resp.setContentType("text/json; charset=utf-8");
			reqHandler.execJson(in, _return_bos);
		}
		else{
			resp.setContentType("text/xml; charset=utf-8");
			reqHandler.exec(in,_return_bos );
		}

		// The whole reply is buffered in memory before any byte is written to the response.
		byte[] xml = _return_bos.toByteArray();

		resp.getOutputStream().write(xml, 0, xml.length);

		resp.setContentLength(xml.length);

		_return_bos.close();
	
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.flushBuffer();
	}

    @Override
    public LongListResponse doCollectionView(CollectionViewRequest req) {
        CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
        // login, select and update all reach the kernel through here, and the cast relies on the
        // collection-view handler returning a LongListResponse.
        LongListResponse res =(LongListResponse) invoke(handler, req);
        return res;
    }

    @Override
    public ModificationResponse doModification(ModificationRequest req) {
    	ModificationRequestHandler handler = new ModificationRequestHandler();
    	ModificationResponse res = (ModificationResponse)invoke(handler, req);
    	return res;
    }
    
    /**
     * Synchronized, so all calls through one PKApi run one at a time. req must be a SessionRequest
     * or the cast throws. The SOAP-enabled check runs in the request's transaction, after its sign-in.
     */
    private synchronized Object invoke(RequestWithSessionHandler handler, Object req){
        // Each public caller passes a freshly created handler, so the checker is registered once
        // per request and never accumulates.
        handler.addFirstSessionRunner(new PKApiSoapChecker());
    	return handler.executeTransaction(m_server, req);
    }
    
    private void checkSoapEnabled(AuthScheme scheme){
        // Runs SoapEnabledHandler in its own transaction under the given scheme. It returns
        // normally when the user has SOAP enabled and throws ESoapNotAvailable otherwise.
        SoapEnabledHandler handler = new SoapEnabledHandler();
        SessionRequest request = new SessionRequest();
        request.setScheme(scheme);        
        handler.executeTransaction(m_server, request);
    }

	/**
	 * Thrown by toAuthScheme when a string with the plain prefix does not split into exactly three
	 * colon-separated parts.
	 */
	static class EWrongSessionString extends RuntimeException {
		private static final long serialVersionUID = 838708972982403323L;

		public EWrongSessionString(String msg) {
			super(msg);
		}
	}

	Server getServer() {
		return m_server;
	}

	@Override
	public String login(String userName, String passwordMd5) {
		// Signs in by listing the Session dataset with plain credentials and only the f_session
		// column. The session token is then read from row 0, column 0.
		CollectionViewRequest request = new CollectionViewRequest();
		request.setTarget(Session.class.getName());
		PlainAuthScheme scheme = new PlainAuthScheme();
		scheme.setUserName(userName);
		// The value is passed on exactly as given; no hashing happens here.
		scheme.setPassword(passwordMd5);
		request.setScheme(scheme);
		// the Session dataset needs a parent, as for every other caller of it
		request.setParentId(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());
		request.getColumns().add(Session.f_session.getName());
		LongListResponse res = doCollectionView(request);
		return (String) res.getCell(0, 0);
	}

	@Override
	public long insert(String session, long parentId, String filetype, String[] names, Object[] values) {
		// The client id "new:1" marks the operation as a creation. The response's id map
		// translates it to the new server id, and unboxing throws NullPointerException if that key
		// is missing.
		ModificationResponse res = updateFile(session, parentId, new ClientId(){{setClientId("new:1");}},
						filetype, names, values);	
		return res.getIdMap().get("new:1");
	}

	@Override
	public void update(String session, long id, String[] names, Object[] values) {
		// updateFile needs the file's parent and filetype, so those are fetched first. The select
		// uses id as its parent id and requests f_parent_id and f_filetype, and row 0 supplies
		// both values.
		SelectRequest req = new SelectRequest();
		req.setFiletype(FileSection.class.getName());
		req.setFields(new String[]{FileSection.f_parent_id.getName(), FileSection.f_filetype.getName()});
		req.setParentId(id);
		LongListResponse res = select(session, req);
		// An empty result means the id is unknown, reported with the id as the message.
		if (res.values().isEmpty()) {
			throw new EFiles.EFileNotFound(Long.toString(id));
		}
		// Here the id is a Long rather than insert's ClientId, so the operation targets the
		// existing file.
		updateFile(session, (Long)res.getCell(0, 0), id, (String)res.getCell(0, 1), names, values);
	}
	
	private ModificationResponse updateFile(String session, long parentId, Object id, String filetype, String[] names, Object[] values) {
		// names and values pair by index, and every pair goes into a single Operation in one
		// request. For example, names {"a","b"} with values {1,2} sets a=1 and b=2.
		ApiAlgs.assertEquals(names.length, values.length);
		ModificationRequest req = new ModificationRequest();
		req.setScheme(toAuthScheme(session));
		req.setParentId(parentId);
		Operation op = new Operation();
		op.setTarget(filetype);
		op.setId(id);
		for (int i=0; i<values.length; i++) {
			op.setProp(names[i], values[i]);	
		}
		req.getOps().add(op);
		ModificationResponse res = doModification(req);
		return res;
	}
	
	@Override
	public LongListResponse select(String session, SelectRequest req) {
		// The conversion keeps the request's fields, and the scheme is then set from the session
		// string.
		CollectionViewRequest viewRequest = req.toCollectionViewRequest();
		viewRequest.setScheme(toAuthScheme(session));
		return doCollectionView(viewRequest);
	}
	
	// "usrpwd:<user>:<password>" gives plain auth, anything else is a session id
	private AuthScheme toAuthScheme(String session) {
		// For example, "usrpwd:u:p" splits into {"usrpwd","u","p"}, giving user u and password p.
		// A password that itself contains ':' produces more than three parts and is rejected.
		if (session.startsWith(PLAIN_SCHEME_PREFIX)) {
			String[] sessionParts = session.split(":");
			if (sessionParts.length == 3) {
				PlainAuthScheme scheme = new PlainAuthScheme();
				scheme.setUserName(sessionParts[1]);
				scheme.setPassword(sessionParts[2]);
				return scheme;
			} else {
				throw new EWrongSessionString(session);
			}
		} else {
			// Any string without the prefix is passed on unchanged as a session id.
			SessionAuthScheme scheme = new SessionAuthScheme();
			scheme.setSession(session);
			return scheme;
		}
	}

	static class SoapEnabledHandler extends RequestWithSessionHandler {
        @Override
        public Object executeWithinSession(SessionRequest request) {
            // Reads the soap_enabled field from the current user's own record, using the current
            // user id as the file id.
            IFileApi.IGeneral general = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
            Object[] values = general.getFileFields(
                    ICurrentUser.Helper.getCurrentUserID().longValue(),
                    TUser.soap_enabled);
            // The field value is compared with Integer 1 through Utils.equals; any value that
            // compares unequal stops the request with ESoapNotAvailable.
            if (!Utils.equals(Integer.valueOf(1), values[0])) {
                throw new ESoapNotAvailable();
            }
            return null;
        }
    }

    /**
     * Carries no message; callers recognise it by its type alone.
     */
    public static class ESoapNotAvailable extends RuntimeException {

        private static final long serialVersionUID = 5247289892344015046L;
        
    }
	
}

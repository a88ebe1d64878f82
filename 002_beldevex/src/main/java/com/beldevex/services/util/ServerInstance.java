/*
 * Builds one server object for a web application and publishes it, with this instance, as
 * servlet-context attributes so the static helpers can find it again. The constructor reads the
 * OAuth list, combines the built-in and folder-loaded plugins, builds the connection pool, wires
 * them into an Api, creates the Server and loads the license. Callers then drive the lifecycle:
 * registration or database modification, startServices (init, autoexec script, service start,
 * pre-init) and finally stopServices. Static executeOperation runs request handlers inside a
 * per-call Api pushed on ApiStack and turns failures into GWT exceptions. The instance getters and
 * setters implement the server parameters, reading and writing AppSettings and building URLs from
 * the configured server URL.
 */
package com.beldevex.services.util;

import com.evtanix.oauthdriver.OAuthContext;
import com.evtanix.plugins.PKPluginsLoader;
import com.evtanix.webcontent.IPKServletContext;
import com.evtanix.webcontent.IPKWebContent;
import com.evtanix.webcontent.PKEPWebContentPublisher;
import com.evtanix.webcontent.PKServlet;
import com.beldevex.cfg.AppSettings;
import com.beldevex.cfg.client.ExternalPoolConfiguration;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.gwtintf.core.GwtAuthScheme;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.GwtUrlEncoder;
import com.beldevex.server.ServerUrlEncoder;
import com.beldevex.server.plugins.kernel.BasicRequestHandler;
import com.beldevex.server.plugins.kernel.BasicServer;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.plugins.webclient.WebClntPlugin;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.IServerParametersRestore;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.server.srvapi.license.ILicenseInfo;
import com.beldevex.server.srvapi.license.LicenseHelper;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.plugins.oauthdrivers.PkOAuth2DriversPlugin;
import com.beldevex.services.plugins.prjtemplates.PkBasicProjectTemplatesPlugin;
import com.beldevex.services.reports.meta.tasks.PkTasksPlugin;
import com.beldevex.services.reports.meta.time.PKSpentTimePlugin;
import com.beldevex.services.server.gwt.GwtStructCodec;
import com.beldevex.services.server.gwt.ServerPreInit;
import com.beldevex.services.server.oauth.OAuthDescr;
import com.beldevex.services.server.oauth.OAuthListReader;
import com.beldevex.services.server.resources.ServerResources;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtilsLogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * holds server instance and servlet context
 */
public class ServerInstance implements IServerParameters, IServerParametersRestore{
	
	/**
	 * Shared factory; the constructor registers it as the LogFactory implementor in the server's
	 * Api.
	 */
	public final static LogFactory logFactory = LogFactory.getFactory();

	/**
	 * File name getLicenseStream falls back to when no LICENSENAME setting exists; resolved inside
	 * WEB-INF/conf like LICENSE_NAME.
	 */
	private static final String DEFAULT_LICENSE_NAME = "trial.license";
	/**
	 * Name saveNewLicense writes to and then records as the LICENSENAME setting, so later loads
	 * pick this file over the default.
	 */
	private static final String LICENSE_NAME = "pk.license";
	/**
	 * Resolved against the web application's real root path; plugins found here are appended after
	 * the built-in ones.
	 */
	public static final String PLUGINS_FOLDER	= "WEB-INF/plugins";
	
	private Server m_server;
	
	static Log m_logger = LogFactory.getLog(ServerInstance.class);
	
	/**
	 * Context attribute under which the constructor stores this instance; getServer and
	 * getServerInstance read it back and report "Server not running" while it is absent.
	 */
	static public String KEY = "com.beldevex.servletutil.ServerInstance";
	
	/**
	 * Context attribute that holds the Server itself, set right after KEY.
	 */
	static public String SERVER_KEY  = KEY + ".Server";
	private PoolConfiguration m_conf;
	private ServletContext m_context;
	/**
	 * Outer key is the class name of a web content object, inner key is a servlet name; rebuilt
	 * from scratch by initPkServlets. Unlike the OAuth maps it is a plain HashMap.
	 */
	Map<String, Map<String,PKServlet>> m_pkServlets = new HashMap<String, Map<String,PKServlet>>();
	
	/**
	 * Synchronized so several requests can add and query OAuth users at once; filled by
	 * addOAuthUser and read by queryOAuthUserInfo.
	 */
	Map<String,OAuthUserInfo> m_oAuthUsers = Collections.synchronizedMap(new HashMap<String, OAuthUserInfo>());
	
	Map<String, OAuthContext> m_oAuthContexts = Collections.synchronizedMap(new HashMap<String, OAuthContext>());
	
	/**
	 * Returns the live synchronized map itself, so entries callers put or remove are seen by every
	 * other holder.
	 */
	public Map<String, OAuthContext> getoAuthContexts() {
		return m_oAuthContexts;
	}

	public Map<String, Map<String, PKServlet>> getPkServlets() {
		return m_pkServlets;
	}
	
	/**
	 * The duplicate-key check runs only when assertions are enabled; otherwise a second put for
	 * the same key replaces the earlier user info.
	 */
	public void addOAuthUser(String key, OAuthUserInfo userInfo) {
		assert(!m_oAuthUsers.containsKey(key));
		m_oAuthUsers.put(key, userInfo);
	}
	
	/**
	 * Two-level lookup: null when no servlets were registered for the class name, or when that
	 * class has no servlet with the given name.
	 */
	public PKServlet findPkServlet(String className, String servletName){
		Map<String, PKServlet> servlets = m_pkServlets.get(className);
		if (servlets == null)
			return null;
		return servlets.get(servletName);
	}


	IPKServletContext m_pkServletContext;

	public IPKServletContext getPkServletContext() {
		return m_pkServletContext;
	}	
	
	/**
	 * Makes the data source from m_conf, which must be set first. An external pool is found
	 * through JNDI and an own pool is built from the driver, URL and limits; any other
	 * configuration type is rejected.
	 */
	private PooledConnection getPooledConnection () throws Exception{
		PooledConnection ds;
		
		if ( m_conf instanceof ExternalPoolConfiguration){
			ExternalPoolConfiguration poolConf = (ExternalPoolConfiguration) m_conf;
			InitialContext ctx = new InitialContext();
			// Double lookup: the entry "jdbc/" plus the pool name holds a string, and that string
			// is then used as the JNDI name of the data source itself.
			Context env = (Context) ctx.lookup("java:comp/env");
			ds = (PooledConnection) env.lookup((String) env.lookup("jdbc/"+poolConf.getPool()));
		}else{
			if ( !(m_conf instanceof OwnPoolConfiguration )){
				throw new RuntimeException( "Bad poolType: " + m_conf.getClass().getName());
			}
			
			OwnPoolConfiguration poolConf = (OwnPoolConfiguration) m_conf;
			ds = new PooledConnection();
			
			ds.setDriverClassName(poolConf.getDriver());
			ds.setUrl(poolConf.getConnectionString());
			ds.setMaxActive( poolConf.getMaxActive());
			ds.setMaxIdle( poolConf.getMinIdle());
			ds.setMaxWait( poolConf.getMaxWait() );
			// Only the two named driver classes get the configured user and password; for every
			// other driver they are set to null, so credentials must travel in the connection
			// string.
			if ("net.sourceforge.jtds.jdbc.Driver".equals(poolConf.getDriver()) ||
				"com.mysql.jdbc.Driver".equals(poolConf.getDriver())){
				ds.setUsername(poolConf.getUser());
				ds.setPassword(poolConf.getPassword());
			}else{
				ds.setUsername(null);
				ds.setPassword(null);
			}
			ds.setPoolPreparedStatements(true);
		}
		
		// Applied in both branches, so every connection handed out starts with auto-commit off and
		// work has to be committed explicitly.
		ds.setDefaultAutoCommit(false);
		return ds;
	}

	/**
	 * Stops the services, then polls every 100 ms until the service manager reports STOPPED; finit
	 * runs only after that point.
	 */
	public static void stopServices(ServletContext context) throws GwtServerException, InterruptedException {
		Server server = getServer(context);
		server.stopServices();
		while(server.queryServiceState(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey()) != IService.State.STOPPED)
			Thread.sleep(100);
		server.finit();
	}

	/**
	 * Runs at the end of startServices; pre-init is skipped while the database still needs
	 * modification, and both debug lines are logged either way.
	 */
	public static void preInitServer(ServletContext context) {
		m_logger.debug(">> preInit");
		try {
			ServerInstance serverInstance = getServerInstance(context);
			if (serverInstance.isDbModificationNeeded())return;
			ServerPreInit.preInit(serverInstance.getServer(), context);
		} catch (GwtServerException e) {
		}finally{
			m_logger.debug("<< preInit");
		}
	}
	
	/**
	 * A null password is checked as the empty string, so the server never receives null.
	 */
	public static boolean checkAdminPassword(ServletContext context, String adminPassword) throws GwtServerException{
		Server server = getServer(context);
		if (null == adminPassword)
			adminPassword = "";
		boolean res = server.checkAdminPassword(adminPassword);
		return res;
	}

	/**
	 * Writes the bytes to WEB-INF/conf under LICENSE_NAME, replacing any previous file, then
	 * stores that name in the settings and saves them. The reload comes last because
	 * getLicenseStream picks the file by the LICENSENAME setting; with the steps reversed it would
	 * reopen the old license.
	 */
	public void saveNewLicense(byte[] license) throws GwtServerException {
		try {
			String licensePath = m_context.getRealPath("/WEB-INF/conf/");
			File certFile = new File(licensePath, LICENSE_NAME);
			FileOutputStream fout = new FileOutputStream(certFile.getAbsolutePath());
			fout.write(license);
			fout.close();
		} catch (IOException e) {
			m_logger.error("Unable to save new license", e);
			// A write failure is rethrown before the settings are touched, so the stored license
			// name stays unchanged.
			throw new RuntimeException(e);
		}
		AppSettings.setSetting(m_logger, m_context, AppSettings.LICENSENAME, LICENSE_NAME);
		AppSettings.saveSettings(m_logger, m_context);
		getServerInstance(m_context).getServer().loadLicense(getLicenseStream());
	}

	/**
	 * Opens WEB-INF/conf/<name>, where the name is the LICENSENAME setting or DEFAULT_LICENSE_NAME
	 * when unset; a missing file surfaces as a RuntimeException wrapping the IOException.
	 */
	private InputStream getLicenseStream() {
		String licenseName = AppSettings.getSetting(m_logger, m_context, AppSettings.LICENSENAME);
		if (licenseName == null)
			licenseName = ServerInstance.DEFAULT_LICENSE_NAME;
		try {
			String licensePath = m_context.getRealPath("/WEB-INF/conf/");
			File certFile = new File(licensePath, licenseName);
			return new FileInputStream(certFile.getAbsolutePath());
		} catch (IOException e) {
			m_logger.error("IO Exception", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds the servlet registry: every extension of the web content publisher point is cast to
	 * IPKWebContent, contents returning a null servlet list are skipped, and each servlet is
	 * initialised with one shared PkServletContext before being indexed by name. If two servlets
	 * share a name, or two contents share a class name, the later one replaces the earlier.
	 */
	private void initPkServlets() {
		m_pkServlets.clear();
		m_pkServletContext = new PkServletContext(m_context, m_logger );
		
		PKEPWebContentPublisher pkWebContentPublisher = (PKEPWebContentPublisher) m_server.getExtensionPoint(PKEPWebContentPublisher.class);
		
		Collection<IPKExtension> webContents = pkWebContentPublisher.getExtensions().values();
		for (IPKExtension iPKExtension : webContents) {
			IPKWebContent webContent = (IPKWebContent) iPKExtension.getInstance();
			List<PKServlet> servlets = webContent.getServlets();
			if(servlets == null)
				continue;
			Map<String,PKServlet> servletsMap = new HashMap<String, PKServlet>();
			for (PKServlet servlet : servlets) {
				servlet.init(m_pkServletContext);
				servletsMap.put(servlet.getServletName(), servlet);
			}			
			m_pkServlets.put(webContent.getClass().getName(), servletsMap);			
		}
	}
	
	/**
	 * Read from WEB-INF/conf/auth.json by the constructor and emptied there when the license
	 * allows fewer than 1000 users.
	 */
	private Map<String,OAuthDescr> m_oauthItems;
	
	public Map<String,OAuthDescr> getOauthItems() {
		return m_oauthItems;
	}
	
	/**
	 * Order matters here: a null pool configuration is rejected before anything else, logging is
	 * configured next, and the Api is pushed only around loadLicense so license loading can reach
	 * the pool, log factory and parameters. The context attributes are set only after the license
	 * is loaded, so static lookups fail with "Server not running" until construction has finished.
	 */
	public ServerInstance(ServletContext context, PoolConfiguration poolConf) throws Exception {
		m_context = context;
		
		if(poolConf==null) {
			throw new RuntimeException("Database configuration not initialized");
		}

		m_conf = poolConf;
		
		TFUtilsLogs.configureLog(getLogsFolder(), ServerResources.class , "log4j-default.properties");
		String path = context.getRealPath("/");
		File listJson = new File(path,"WEB-INF/conf/auth.json");
		m_oauthItems = OAuthListReader.read(listJson);
		
		PKPluginsLoader plLoader = new PKPluginsLoader(new File(context.getRealPath("/"), PLUGINS_FOLDER));
		List p = plLoader.loadPlugins();
		
		// The five built-in plugins come first and the ones loaded from PLUGINS_FOLDER follow in
		// loader order.
		List plugins = new ArrayList();
		plugins.add(new WebClntPlugin());
		plugins.add(new PkTasksPlugin());
		plugins.add(new PKSpentTimePlugin());
		plugins.add(new PkBasicProjectTemplatesPlugin());
		plugins.add(new PkOAuth2DriversPlugin());
		plugins.addAll( p );
				
		Api api = new Api();
		
		api.setIntfImplementor(IPooledConnection.class, getPooledConnection());
		api.setIntfImplementor(LogFactory.class, logFactory);
		// This instance serves as both the parameters and the parameters-restore implementor, so
		// plugins reach the settings getters and setters below through the Api.
		api.setIntfImplementor(IServerParameters.class, this);
		api.setIntfImplementor(IServerParametersRestore.class, this);
		
		m_server = new Server(api, plugins);
		ApiStack.pushApi(api);
		m_server.loadLicense(getLicenseStream());
		ApiStack.popApi();
		context.setAttribute(KEY, this);
		context.setAttribute(SERVER_KEY, m_server);
		
		// Worked case: a license reporting 500 users empties the OAuth list, while 1000 or more
		// keeps it; a null list from the reader is left alone.
		if(m_oauthItems!=null && m_server.getLicenseInfo().getUsers() < 1000) 
			m_oauthItems.clear();
		
	}
	
	public boolean isRegistered(){
		return m_server.isRegistered();
	}
	
	/**
	 * Runs WEB-INF/conf/plugins.bs, then the server's registration, and only then builds the
	 * servlets; in this class initPkServlets is called from nowhere else.
	 */
	public void doRegistration() throws BasicServer.ServerException, SQLException, TableDef.EDBObjectException{
		String path = m_context.getRealPath("/");
		File plugins = new File(path,"WEB-INF/conf/plugins.bs");
		getServer().executeBeanShell(plugins, false);
		m_server.doRegistration();
		initPkServlets();
	}
	
	public boolean isDbModificationNeeded() throws TableDef.EReferenceError, BasicServer.ServerException {
		return m_server.isDbModificationNeeded();
	}
	
	public void doDbModification() throws Exception{
		m_server.doDbModification();
	}
	
	public Server getServer() {
		return m_server;
	}
	
	/**
	 * Executes WEB-INF/conf/autoexec.bs through the server's script runner.
	 */
	private void runAutoexec() throws GwtServerException{
		String path = m_context.getRealPath("/");
		File f = new File(path,"WEB-INF/conf/autoexec.bs");
		getServer().executeBeanShell(f);
	}
	
	/**
	 * Fixed order: init the server, run the autoexec script, start the services, then pre-init,
	 * which finds this instance again through the context attribute set by the constructor.
	 */
	public void startServices() throws GwtServerException {
		this.getServer().init();
		runAutoexec();
		this.getServer().startServices();
		preInitServer(m_context);
	}
	
	/**
	 * Synchronized on the class together with getServerInstance; the lookup fails with "Server not
	 * running" while no instance is stored under KEY.
	 */
	private static synchronized Server getServer(ServletContext context) throws GwtServerException {
		ServerInstance serverInstance = (ServerInstance) context.getAttribute(KEY);
		if (null != serverInstance)
			return serverInstance.getServer();
		else 
			throw new GwtServerException("Server not running");
	}	

	public static synchronized ServerInstance getServerInstance(ServletContext context) throws GwtServerException {
		ServerInstance serverInstance = (ServerInstance) context.getAttribute(KEY);
		if (null != serverInstance)
			return serverInstance;
		else 
			throw new GwtServerException("Server not running");
	}
	
	/**
	 * Wraps any throwable, replaces the message with a "File not found: " prefix for out-of-tree
	 * nodes, and stores the full printed stack trace as text for the client.
	 */
	public static GwtServerException createGwtException(Throwable e) {
		GwtServerException res = new GwtServerException(e);
		if(e instanceof ITreeCache.ENodeIsOutOfTree){
			res.setMessage("File not found: "+e.getMessage());
		}
		StringWriter strw = new StringWriter();
		e.printStackTrace(new PrintWriter(strw));
		res.setStack(strw.getBuffer().toString());
		return res;
	}
	
	/**
	 * Decodes the GWT auth scheme and asks for the id column of the children of parent id 3 under
	 * the project-root target; a non-empty result means true. Authentication failures surface as
	 * GwtEAuth from executeOperation.
	 */
	public static boolean isAdmin(HttpServletRequest req, ServletContext context, GwtAuthScheme auth) throws GwtEAuth, GwtServerException{
		Object res;

		CollectionViewRequest cvrq = new CollectionViewRequest();
		GwtStructCodec codec = new GwtStructCodec(context);
		AuthScheme authScheme = codec.decodeScheme(auth);
		cvrq.setScheme(authScheme);
		cvrq.getColumns().add("id");
		cvrq.setParentId(new Long(3));
		cvrq.setTarget("com.beldevex.server.plugins.kernel.files.FTProjectRoot");
		res = executeOperation(req, context, new CollectionViewRequestHandler(), cvrq);

		// If program does not crash 
		// means that user is admin
		// Make second check for sureness
		return !(new LongListDataRecordSet( (LongListResponse) res).isEof());
	}

	/**
	 * Does nothing; executeOperation calls it with each operation before running it.
	 */
	public static void traceOperation(Object operation) {
	}

	/**
	 * Enters Running mode only for the session lookup and leaves it in finally, so the mode is
	 * restored even when the lookup throws.
	 */
	public static Long getUserId(ServletContext context, String sessionId) throws GwtServerException{
		Server server = getServer(context);
		server.enterMode(IBasicServer.Mode.Running);
		try {
			ISessions sessions = SrvApiAlgs.getISessions();
			return new Long(sessions.getSessionUser(sessionId));
		}finally {
			server.leaveMode();
		}
	}
	
	
	
	/**
	 * Asks for one user row, filtered by id, under the parent that RequestUtils reports for that
	 * id, and copies the named columns into a new UserInfo.
	 */
	public static UserInfo getUserInfo(ServletContext context, HttpServletRequest request, AuthScheme scheme, Long id ) throws GwtEAuth, GwtServerException {
		//Get user info record
		CollectionViewRequestHandler requestHandler = new CollectionViewRequestHandler();
		CollectionViewRequest cvrq = new CollectionViewRequest();
		cvrq.setTarget("com.beldevex.server.plugins.kernel.files.FTUser");
		cvrq.setParentId(RequestUtils.getFileGeneralInfo(request, context, scheme, id).parentId);
		cvrq.setScheme(scheme);
		cvrq.getColumns().add("id");
		cvrq.getColumns().add("name");
		cvrq.getColumns().add("modified");
		cvrq.getColumns().add("signature");
		cvrq.getColumns().add("email");
		cvrq.getColumns().add("openid_picture_url");
		cvrq.getColumns().add("openid_provider_name");
		cvrq.getColumns().add("openid_email");
		cvrq.getWhere().put("id", new Long(id.longValue()));
		LongListResponse res = (LongListResponse) executeOperation(request, context, requestHandler, cvrq);
		
		//Extract data
		LongListDataRecordSet ds = new LongListDataRecordSet(res);
		UserInfo userInfo = new UserInfo();
		// With no matching row the UserInfo is returned with all fields left at their defaults
		// rather than as null.
		if (!ds.isEof()) {
			userInfo.signature = ds.fieldByName("signature").getAsString();
			userInfo.name = ds.fieldByName("name").getAsString();
			userInfo.email = ds.fieldByName("email").getAsString();
			userInfo.userUpdateTime = ds.fieldByName("modified").getAsLong();
			
			userInfo.oAuthEmail = ds.fieldByName("openid_email").getAsString();
			userInfo.oAuthPictureUrl = ds.fieldByName("openid_picture_url").getAsString();
			userInfo.oAuthProviderName = ds.fieldByName("openid_provider_name").getAsString();
		}

		return userInfo;
	}	

	/**
	 * Convenience overload that always logs unexpected errors.
	 */
	public static Object executeOperation(HttpServletRequest req, ServletContext context, BasicRequestHandler requestHandler, Object operation) throws GwtEAuth, GwtServerException {
		return executeOperation(req, context, requestHandler, operation, true);
	}
	
	/**
	 * Blocks operations while the busy flag attribute is true, and rethrows, wrapped, any error
	 * stored under the error attribute; both attributes use AdminServiceImpl's keys.
	 */
	public static void checkUpgrading(ServletContext context) throws GwtServerException{
		{
			Boolean isBusy = (Boolean) context.getAttribute(AdminServiceImpl.BUSY_KEY);
			if (null != isBusy && isBusy)
				throw new GwtServerException("Database is being upgraded");
		}
		{
			Throwable err = (Throwable) context.getAttribute(AdminServiceImpl.ERROR_KEY);
			if (null != err)
				throw new GwtServerException(err);
		}
	}

	/**
	 * Checks for an upgrade in progress, then runs the handler's transaction under a fresh Api
	 * holding the request, context and, when one is found, the preferred locale. The pop in
	 * finally keeps ApiStack balanced on every exit path.
	 */
	public static Object executeOperation(HttpServletRequest req, ServletContext context, BasicRequestHandler requestHandler, Object operation, boolean logErrors) throws GwtEAuth, GwtServerException {
		checkUpgrading(context);
		
		Server server = getServer(context);
		
		traceOperation(operation);

		Locale locale = RequestUtils.getUserPreferredLocale(req, true);
		
		Api api = new Api();
		api.setIntfImplementor(HttpServletRequest.class, req);
		api.setIntfImplementor(ServletContext.class, context);
		if(null != locale)
			api.setIntfImplementor(Locale.class, locale);
		ApiStack.pushApi(api);
		try {
			Object res = requestHandler.executeTransaction(server, operation);
			return res;
		} catch (EAuth e) {
			throw new GwtEAuth(e.getMessage());
		} catch(Throwable e){
			if (logErrors)
				m_logger.error(e.getMessage(), e);
			throw createGwtException(e);
		}finally{
			ApiStack.popApi();
		}
	}
	
	public String getBlobFolder() {
		return m_conf.getBlobFolder();
	}
	
	/**
	 * Always returns 4000000, parsed from a constant string; setCacheSize ignores its argument, so
	 * this value cannot change.
	 */
	public long getCacheSize() {
		String strValue = "4000000";
		int nValue = new Integer(strValue).intValue();
		return nValue;
	}
	
	public String getIdxFolder(){
		return m_conf.getIndexFolder();
	}

	public String getOLAPFolder(){
		return m_conf.getOlapFolder();
	}

	public String getSMTPPassword() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.SMTPPASSWORD);
	}

	public String getSMTPServer() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.SMTPSERVER);
	}

	public String getSMTPUser() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.SMTPUSER);
	}

	/**
	 * Falls back to 25 when the setting is missing or not a number: "587" gives 587, "abc" gives
	 * 25.
	 */
	public int getSMTPPort() {
		String port = AppSettings.getSetting(m_logger, m_context, AppSettings.SMTPPORT);
		if(port==null)
			return 25;
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return 25;
		}
	}

	/**
	 * Only the exact string "1" means true; "true" or "yes" read as false.
	 */
	public boolean isTLSRequired() {
		String attr = AppSettings.getSetting(m_logger, m_context, AppSettings.SMTPTLS);
		if (attr == null)
			return false;
		return "1".equals(attr);
	}
	
	public boolean isSignupAllowed() {
		String attr = AppSettings.getSetting(m_logger, m_context, AppSettings.ALLOW_SIGNUP);
		if (attr == null)
			return false;
		return "1".equals(attr);
	}

	public void setCacheSize(long maxCacheSize) {
	}

	/**
	 * Writes "1" or "0" to match the readers above and saves the settings file at once, as every
	 * setter here does.
	 */
	public void setSignupAllowed(boolean value) {
		AppSettings.setSetting(m_logger, m_context, AppSettings.ALLOW_SIGNUP, value ? "1" : "0");
		AppSettings.saveSettings(m_logger, m_context);
	}

	public void setSMTPPassword(String password) {
		// A null value is stored as the empty string so the setting is always present.
		AppSettings.setSetting(m_logger, m_context, AppSettings.SMTPPASSWORD, password == null ? "" : password);
		AppSettings.saveSettings(m_logger, m_context);
	}

	public void setSMTPPort(int port) {
		AppSettings.setSetting(m_logger, m_context, AppSettings.SMTPPORT, String.valueOf(port));
		AppSettings.saveSettings(m_logger, m_context);
	}

	public void setSMTPServer(String serverName) {
		AppSettings.setSetting(m_logger, m_context, AppSettings.SMTPSERVER, serverName == null ? "" : serverName);
		AppSettings.saveSettings(m_logger, m_context);
	}

	public void setSMTPUser(String username) {
		AppSettings.setSetting(m_logger, m_context, AppSettings.SMTPUSER, username == null ? "" : username);
		AppSettings.saveSettings(m_logger, m_context);
	}

	public void setTLSRequired(boolean value) {
		AppSettings.setSetting(m_logger, m_context, AppSettings.SMTPTLS, value ? "1" : "0");
		AppSettings.saveSettings(m_logger, m_context);
	}

	public String getServerEmailAddress() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.ADMINEMAIL);
	}

	public String getServerUrl() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.SERVERURL);
	}
	
	public String getServerName() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.SERVERNAME);
	}
	
	/**
	 * Example: userId 42 and signature "a b" give <server url>/reg?id=42&s=a+b, since URLEncoder
	 * turns spaces into plus signs.
	 */
	@Override
	public String getUserConfirmationUrl(long userId, String signature) {
		try {
			return getServerUrl() + "/reg?id=" + String.valueOf(userId) + "&s=" + URLEncoder.encode(signature, "UTF-8");
 		} catch (UnsupportedEncodingException e) {
 			throw new RuntimeException(e);	// unreachable
 		}
	}
	
	/**
	 * A file without a resource id is returned as its bare file name; otherwise the link is
	 * <server url>/plugins/wcn/<encoded id>/<encoded name>.
	 */
	@Override
	public String getWebContentFile(WebContentFile file) {
		try {
			if(file.getResourceId()==null)
				return file.getFileName();
			StringBuilder str = new StringBuilder();
			str.append(getServerUrl());
			str.append("/plugins/wcn/");
			str.append(ServerUrlEncoder.encode(file.getResourceId(),"UTF-8"));
			str.append("/");
			str.append(ServerUrlEncoder.encode(file.getFileName(),"UTF-8"));
			return str.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds <server url>/inv?guid=<encoded guid>.
	 */
	@Override
	public String getUserInvitationConfirmationUrl(String invitationGuid) {
		try {
			return getServerUrl() + "/inv?guid=" + URLEncoder.encode(invitationGuid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getGoogleServiceAccountEMail() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.GOOGLE_SERV_ACC_EMAIL);
	}

	public String getGoogleClientId() {
		return AppSettings.getSetting(m_logger, m_context, AppSettings.GOOGLE_CLIENT_ID);
	}

	/**
	 * Returns null when the key file setting is missing or empty; otherwise it opens that file
	 * inside WEB-INF/conf, and a missing file becomes a RuntimeException.
	 */
	public InputStream getGoogleServiceAccountPrivateKey() {
		try {
			String privateKeyFileName = AppSettings.getSetting(m_logger, m_context, AppSettings.GOOGLE_SERV_ACC_KEY_FILE);
			if (null == privateKeyFileName || "".equals(privateKeyFileName))
				return null;
			String licensePath = m_context.getRealPath("/WEB-INF/conf/");
			File keyFile = new File(licensePath, privateKeyFileName);
			return new FileInputStream(keyFile);
		} catch (IOException e) {
			m_logger.error("Unable to load google service account private key", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Without an APPDATAFOLDER setting the parent is the empty string, so the result is "logs"
	 * resolved against the working directory.
	 */
	public String getLogsFolder() {
		String s = AppSettings.getSetting(m_logger, m_context, AppSettings.APPDATAFOLDER);
		if(s==null) s = "";
		File f = new File(s, "logs");
		return f.getAbsolutePath();
	}

	/**
	 * The base URL comes from LicenseHelper, given the current time, the commercial flag, the
	 * license URL and the server URL, and "?fileid=" plus the id is appended to it.
	 */
	@Override
	public String getFileUrl(long fileId) {
		ILicenseInfo licenseInfo = getServer().getLicenseInfo();
		String fileUrl = LicenseHelper.calculateUrl(System.currentTimeMillis(),
				licenseInfo.isCommercial(),
				licenseInfo.getUrl(),
				getServerUrl() 
				);
		fileUrl = fileUrl + "?fileid=" + String.valueOf(fileId);
		return fileUrl;
	}

	@Override
	public String getConfigsFolder() {
		String path = m_context.getRealPath("/");
		File f = new File(path,"WEB-INF/conf");
		return f.getAbsolutePath();
	}

	/**
	 * Builds the attachment link from the configuration guid and path against the SERVERURL
	 * setting, then URL-encodes the whole link with the GWT encoder.
	 */
	@Override
	public String getAttachmentUrl(String fullPath, String cfgGuid) {
		ConvertParameters requestParams = new ConvertParameters();
		GwtUrlEncoder urlEncoder = new GwtUrlEncoder();
		requestParams.setAppBaseURL(AppSettings.getSetting(m_logger, m_context, AppSettings.SERVERURL));
		String fileUrl = requestParams.getAttachmentLink(cfgGuid, fullPath);
		return urlEncoder.urlEncode(fileUrl);
	}

	/**
	 * Builds <server url>/rec?s=<encoded guid>.
	 */
	@Override
	public String getPasswordRecoveryConfirmationUrl(String guid) {
		try {
			return getServerUrl() + "/rec?s=" + URLEncoder.encode(guid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * Returns null when no user was added under this key.
     */
    public OAuthUserInfo queryOAuthUserInfo(String userInfo) {
    	return m_oAuthUsers.get(userInfo);  	
    }

}

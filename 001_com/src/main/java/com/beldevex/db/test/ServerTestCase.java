/*
 * Base JUnit case for server tests. It builds a test server with the web-client plugin and a stub
 * license, then offers static helpers that create folders, projects, issues and users and read or
 * change file fields. Writes go either through the file API taken from ApiStack or through
 * ModificationRequestHandler. Reads go through CollectionViewRequestHandler. Both kinds of request
 * fall back to DEFAULT_AUTH_SCHEME when no scheme is given. Each test gets its own folder under
 * the project root, created lazily by getTestId and forgotten in tearDown. If a run leaves errors
 * or failures, dumpDb starts an external command read from the test properties.
 */
package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.BasicServer;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.FileDataFactory;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.plugins.webclient.WebClntPlugin;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.SrvApiEmu;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.license.ILicenseInfo;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestResult;

import org.apache.commons.logging.LogFactory;

public class ServerTestCase extends BasicServerTestCase{

    @Override
    protected void checkResources() {
        super.checkResources();
    }

    public final String USR_CUSTOMER="customer";
    public final String USR_MANAGER="manager";
    public final String USR_EXECUTOR="executor";
    
    public static final String USR1 = "user1";
    public static final String USR2 = "user2";
    public static final String USR3 = "user3";
    public static final String USR4 = "user4";
    public static final String USR5 = "user5";

    /**
     * Id of this test's own folder. It stays null until getTestId creates the folder, and tearDown
     * resets it to null so the next test gets a fresh one.
     */
    protected Long m_testFolderId;
    protected ArrayList<IFiletype> m_extFts = new ArrayList<IFiletype>();

    /**
     * Plain scheme used by the request helpers whenever the caller passes a null scheme. Both
     * schemes are set only in the static block below and are shared by all tests.
     */
    public static final AuthScheme DEFAULT_AUTH_SCHEME;

	public static final PlainAuthScheme GUEST_AUTH_SCHEME;
    
    /**
     * Commits the work so far, pops that transaction off the stack and pushes a new one, so later
     * calls in the test run in a fresh transaction.
     */
    protected void commitAndStartTran()
    {
    	ISrvSmartTranFactory.Helper.commit();
    	ISrvSmartTranFactory.Helper.pop();
    	ISrvSmartTranFactory.Helper.push();
    }

    public String	getDbTestFolderPath()
    {
    	return "Project Root/"+getDbTestFolderName();
    }

    /**
     * Unique per test method: class FooTest running testBar gives FooTest:testBar, which is also
     * the last segment of getDbTestFolderPath.
     */
    public String getDbTestFolderName(){
    	return getClass().getSimpleName()+":"+getName();
    }

    public long createProject(long parent, String name)
    {
		IFileApi.IGeneral gen  = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);

		return gen.createFile(parent, FTProject.class, "name", name);
    }

    public long createProject(long parent)
    {
    	return createProject(parent, "p1");
    }

    /**
     * Builds the field list as name first, then the caller's extra name/value pairs. For example,
     * createIssue(p, "i1", "descr", x) passes name, i1, descr, x to createFile.
     */
    public long createIssue(long parent, String name, Object... args)
    {
		IFileApi.IGeneral gen  = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		List list = new ArrayList(TFUtils.list(new Object[]{"name", name}));
		list.addAll(TFUtils.list(args));

		return gen.createFile(parent, FTIssue.class, list.toArray());
    }

    public long createIssue(long parent)
    {
    	return createIssue(parent, "i1");
    }

    /**
     * Creates the per-test folder under the project root on the first call, named by
     * getDbTestFolderName. Later calls within the same test return the cached id.
     */
    public long getTestId()
    {
    	if(null == m_testFolderId)
    	{
        	m_testFolderId = createFile(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), getDbTestFolderName(), null);
    	}
    	return m_testFolderId;
    }


    /**
     * Runs the test as usual, then dumps the database when the shared result holds any error or
     * failure afterwards.
     */
    @Override
    public void run(TestResult tr)
    {
    	super.run(tr);
    	if((tr.errorCount() + tr.failureCount())!=0)
    		dumpDb();
    }

	/**
	 * Server returned by createServer. Until loadLicense is called it reports a stub license that
	 * is neither limited nor commercial. The stub's user and workflow counts come from m_liUsers
	 * and m_liWfNumber of the enclosing test.
	 */
	private class TestServer extends Server {

		private boolean	m_bLicenseLoaded;

		public TestServer(Api baseApi, List<IPlugin> plugins ) throws Exception {
			super(baseApi, plugins);
		}

		@Override
		public void loadLicense(InputStream is) {
			// The flag is set before delegating, so getLicenseInfo switches to the real license
			// even if the super call throws.
			m_bLicenseLoaded = true;
			super.loadLicense(is);
		}

		@Override
		public ILicenseInfo getLicenseInfo() {
			return m_bLicenseLoaded ? super.getLicenseInfo() : new ILicenseInfo(){

				public String getCompany() {
					return null;
				}

				public String getContactPerson() {
					return null;
				}

				public String getDepartment() {
					return null;
				}

				public String getEmail() {
					return null;
				}

				public long getExpired() {
					return 0;
				}

				public long getIssued() {
					return 0;
				}

				public String getLocation() {
					return null;
				}

				public String getPhone() {
					return null;
				}

				public int getUsers() {
					return m_liUsers;
				}

				public boolean isLimited() {
					return false;
				}

				public boolean isCommercial() {
					return false;
				}

				public String getUrl() {
					return "www.product.example";
				}

				public int getWFNumber() {
					return m_liWfNumber;
				}};
		}
		
	}

	/**
	 * Read each time the stub license is queried, so a test can change them before the server asks
	 * for license limits.
	 */
	protected int m_liUsers = 10000;
	protected int m_liWfNumber = 10000;

	protected BasicServer createServer(Api api, List<IPlugin> plugins) throws Exception {
		return new TestServer(api, getPlugins());
	}
    
    
    static
    {
    	PlainAuthScheme adminSch = new PlainAuthScheme();
    	adminSch.setUserName("Admin");
    	adminSch.setPassword("");
    	DEFAULT_AUTH_SCHEME = adminSch;
    	
        PlainAuthScheme guestSch = new PlainAuthScheme();
        guestSch.setUserName("Guest");
        guestSch.setPassword("");
        GUEST_AUTH_SCHEME = guestSch;  
    }
    
    private SrvApiEmu m_emu = new SrvApiEmu();

    /**
     * Adds test bindings on top of the base ones: server parameters come from m_emu, the log
     * factory is copied from the current ApiStack, and the locale is fixed to Russian.
     */
    @Override
    protected void setCoreApiInteraces_internal(Api api) {
    	super.setCoreApiInteraces_internal(api);
		api.setIntfImplementor(IServerParameters.class, m_emu);
        api.setIntfImplementor(LogFactory.class, ApiStack.getInterface(LogFactory.class));
        api.setIntfImplementor(Locale.class, new Locale("ru"));
    }

	/**
	 * Returns the emulator only when the current ApiStack binds IServerParameters to a SrvApiEmu;
	 * otherwise it returns null, so callers must check.
	 */
	protected SrvApiEmu getSrvApiEmu() {
		IServerParameters res = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		if(res instanceof  SrvApiEmu)
			return (SrvApiEmu)res;
		return null;
	}
	
	/**
	 * Every test starts with the web-client plugin. addPlugin appends to the same list that
	 * createServer passes to the server.
	 */
	public ServerTestCase(){
		m_plugins = new ArrayList<IPlugin>();
		m_plugins.add(new WebClntPlugin());
	}
	
	protected List<IPlugin> getPlugins() {
		return m_plugins;
	}
	
	protected void addPlugin(IPlugin plugin){
		m_plugins.add(plugin);
	}
		
 	@Override
	protected void tearDown() throws Exception {
		m_testFolderId = null;
		super.tearDown();
	}
	
	/**
	 * Does nothing unless the test property dumpDbCmd is set. That value is a MessageFormat
	 * pattern whose {0} receives the class name plus _after, for example FooTest_after. The
	 * process is started without waiting for it, and launch failures are swallowed so a dump never
	 * changes the test outcome.
	 */
	public void dumpDb()
	{
		String cmd = getTestProperty("dumpDbCmd");
		if(null == cmd) return;
		Runtime rt = Runtime.getRuntime();
		cmd = MessageFormat.format(cmd, getClass().getSimpleName()+"_after");
		try {
			rt.exec(cmd);
		} catch (IOException e) {
			//just ignore
		}
	}

    @Override
    public Server getServer() {
    	return (Server) super.getServer();
    }

    public void test() throws Exception {}
    
    public static void moveFile(long key, long to, String fDef) throws Exception {
    }
    	
	/**
	 * Creates a folder as administrator. A non-null description is wrapped as a text/tfwiki CLOB;
	 * a null one leaves the description null.
	 */
	public static long createFile(long parent, String fName, String desc){
        CLOBValue clobDesc = desc == null ? null : new CLOBValue("text/tfwiki", desc);
        return createFileDESC(parent, fName, clobDesc);
    }
	
    /**
     * Sends a modification request with a single operation under parentId; a null scheme means
     * DEFAULT_AUTH_SCHEME. A String fileId is turned into a ClientId by createOperation.
     */
    public static ModificationResponse modificationRequest(long parentId, AuthScheme scheme, Object fileId, String filetype, VObject fields){
        ModificationRequestHandler handler = new ModificationRequestHandler();
        ModificationRequest req = new ModificationRequest();
        req.setScheme(null == scheme ? ServerTestCase.DEFAULT_AUTH_SCHEME : scheme);
        req.setParentId(parentId);

        req.addOperation(createOperation(fileId, filetype, fields));
        return (ModificationResponse) handler.execute(req);    	
    }

    /**
     * Strings are wrapped in ClientId, which insertFile later resolves to a server id through
     * getIdMap; any other id object is set as is. Every entry of props becomes an operation
     * property, so props must not be null.
     */
    public static Operation createOperation(Object id, Object filetype, VObject props) {
        Operation op = new Operation();
        if(id instanceof String)
        {
        	ClientId clId = new ClientId();
        	clId.setClientId((String)id);
        	id = clId;
        }
        op.setId(id);
        op.setTarget(filetype);
        for(Map.Entry<String, Object> prop : props.getProps().entrySet()){
            op.setProp(prop.getKey(), prop.getValue());
        }
        return op;
    }

    /**
     * Pushes the administrator as current user around createFile and pops it in finally, so the
     * user stack stays balanced even if creation throws.
     */
    public static long createFileDESC(long parent, String fName, CLOBValue desc) {
    	ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
    	try {
	        IFileApi.IGeneral gen  = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
	        return gen.createFile(parent, FTFolder.class, TFile.name, fName, TFile.descr, desc);
    	} finally {
			ICurrentUser.Helper.popUser();
		}
	}

    public static long insertUser(long id, String name, String pwd) {
    	return insertUser(id, name, pwd, true);
    }

    public static long insertUser(long id, String name, String pwd, boolean bEnabled) {
    	return insertUser(id, name, pwd, name+"@mail.com", bEnabled);
    }
    
    /**
     * Returns the server id that the response maps to fileId, or 0 when fileId is null. For
     * example, insertUser passes new:1 and gets back the id assigned to that client id.
     */
    protected static long insertFile(long parentId, String fileId, Object filetype, VObject fields) {
        ModificationRequestHandler handler = new ModificationRequestHandler();
        ModificationRequest req = new ModificationRequest();
        req.setScheme(DEFAULT_AUTH_SCHEME);
        req.setParentId(parentId);

        req.addOperation(createOperation(fileId, filetype, fields));
        ModificationResponse resp = (ModificationResponse) handler.execute(req);    	
		return fileId==null ? 0 : (Long)resp.getIdMap().get(fileId);
    }    

	/**
	 * Creates a user indirectly. It inserts a registration request under id and sets that
	 * request's userCreated flag to 1. Then, as the system user, it finds the user under the root
	 * by name with the internal authenticator and takes the first match. The id argument is
	 * overwritten by the found id. A disabled user is first found and then has enabled set to 0.
	 */
	public static long insertUser(long id, String name, String pwd, String email, boolean bEnabled) {
		long rrId = insertFile(id, "new:1", FTProjectRoot.FTRegistrationRequest.class.getName(), new VObject(null, 
				new NamedVar[]{new NamedVar(FTProjectRoot.FTRegistrationRequest.rrname.getName(), name),
				new NamedVar(FTProjectRoot.FTRegistrationRequest.rrpassword.getName(), pwd),
				new NamedVar(FTProjectRoot.FTRegistrationRequest.rremail.getName(), email)})
		);
		updateFileField(rrId, FTProjectRoot.FTRegistrationRequest.userCreated.getName(), 1);
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			id = (Long)Helper.getFileIds(gen, SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class, TFile.name, 
	       			name, TUser.authenticator, SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey()).get(0);
		} finally {
			ICurrentUser.Helper.popUser();			
		}
		if(!bEnabled)
			updateFileField(id, TUser.enabled.getName(), 0);
		return id; 
    }

    public static long[] createUser(String fName, String password, String email, boolean bEnabled) {
    	return new long[] {insertUser(SrvApiConsts.ReservedKeys.ROOT.getKey(), fName, password, email, bEnabled)};
    }

    public static long createUser(long parentId, String fName, String password, String email, boolean bEnabled) {
    	return insertUser(parentId, fName, password, email, bEnabled);
    }

	public static String calcTestEmail(String userName) {
		return userName + "@test.ru";
	}

    public static long createUser(String fName, String password)
    {
    	ICurrentUser.Helper.pushSystem();
    	try {
    		IFileApi.IGeneral gen  = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
            CollectionViewRequest req = new CollectionViewRequest();
            req.setTarget(UserList.class.getName());
            req.getColumns().add(UserList.f_id.getName());
            req.getWhere().put(UserList.f_name.getName(), fName);
            LongListResponse res = gen.view(req);
            if(!res.values().isEmpty())
            	return (Long)res.values().get(0);
    	} finally {
    		ICurrentUser.Helper.popUser();
    	}
		String email = calcTestEmail(fName);
        return createUser(SrvApiConsts.ReservedKeys.ROOT.getKey(), fName, password, email, true);

    }

    public static long createUser(String fName)
    {
        return createUser(fName, "pwd");
    }

    public static long createUserIfNotFound(String name, String pwd)
    {
    	return createUser(name, pwd);
    }
    
    /**
     * Reads the file's parent and filetype first so the request targets the right parent and
     * filetype. The value is sent under the default scheme.
     */
    public static void updateFileField(long id, String field, Object value)
    {
    	modificationRequest(getParent(id), null, id, getTarget(id), new VObject(null, new NamedVar[]{new NamedVar(field, value)}));
    }
    
    public static void updateFileField(Class file, Class table, long idFile, long idTable, IName field, Object value) throws Exception
    {
    }
    
    public static void setFileProperty(long id, String propName, Object value) throws Exception
    {
    }
    
    public static Object[] getFileFields(long id, String field)
    {
    	return getFileFields(id, new ApiAlgs.SimpleName(field));
    }

    public static Object[] getFileFields(long id, IName field)
    {
    	return getFileFields(id, (AuthScheme)null, field.getName());
    }
    
    /**
     * Selects one column from the file's own filetype under its parent, filtered by the file id,
     * and returns the cell values as an array. A null scheme means DEFAULT_AUTH_SCHEME.
     */
    public static Object[] getFileFields(long id, AuthScheme sch, String fieldName)
    {
    	if(null == sch)
    		sch = DEFAULT_AUTH_SCHEME;
    	CollectionViewRequest req = new CollectionViewRequest();
    	req.setScheme(sch);
    	req.setParentId(getParent(id));
    	req.setTarget(getTarget(id));
    	req.getColumns().add(fieldName);
    	req.getWhere().put(TFile.id.getName(), id);
        LongListResponse resp = (LongListResponse) new CollectionViewRequestHandler().execute(req);
        return resp.values().toArray();    	
    }
    
    protected static String getTarget(long id) {
    	return FileDataFactory.getFileFiletype(id, null).filetype.getName();
    }
    
    /**
     * Returns null when the file API gives no parents info for id.
     */
    public static Long getParent(long id) {
    	IFileApi.IGeneral gen  = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
    	IFileApi.ParentsInfo parentsInfo = gen.getParentsInfo(id);
    	return null == parentsInfo ? null : parentsInfo.getParentFileId();
    }

    public static LongListResponse collectionViewRequest(long parentId, 
    		AuthScheme scheme, String target, String[] fNames, Map<String, Object> where, 
        	String[] order
        	){
    	return collectionViewRequest(parentId, scheme, target, fNames, where, order, 0, 0);
    }
    
    public static LongListResponse collectionViewRequest(long parentId, 
    		AuthScheme scheme, String target, String[] fNames, Map<String, Object> where, 
        	String[] order, int startFrom, int limit
        	){
    	return collectionViewRequest(parentId, scheme, target, fNames, null, where, order, startFrom, limit);
    }

    public static LongListResponse collectionView(CollectionViewRequest req){
        return (LongListResponse) new CollectionViewRequestHandler().execute(req);
    }
    
    public static LongListResponse collectionViewRequest(long parentId, 
    		AuthScheme scheme, String target, String[] fNames, FieldFunctionRequest[] fieldFunctions, Map<String, Object> where, 
        	String[] order, int startFrom, int limit
        	){
    	// Copies order into a mutable list. A null order stays null, so no ORDER BY entries are
    	// added.
    	List<Object> orderList = null;
    	if(null != order){
    		orderList = new ArrayList<Object>();
    		orderList.addAll(Arrays.asList(order));
    	}
    	return collectionViewRequest(parentId, scheme, target, fNames, fieldFunctions, where, orderList, startFrom, limit);    	
    }

    /**
     * fNames must not be null because it is turned into a list. Null fieldFunctions, where or
     * order add nothing to the request.
     */
    public static LongListResponse collectionViewRequest(long parentId, 
			AuthScheme scheme, String target, String[] fNames, FieldFunctionRequest[] fieldFunctions, Map<String, Object> where, 
    	List<Object> order, int startFrom, int limit
    	){
    	CollectionViewRequest req = new CollectionViewRequest();
        req.setScheme(null == scheme ? DEFAULT_AUTH_SCHEME : scheme);
        req.setParentId(parentId);
        req.setTarget(target);
        req.getColumns().addAll(Arrays.asList(fNames));
        if(null != fieldFunctions)
        	req.getFunctions().addAll(Arrays.asList(fieldFunctions));
        req.setStartFrom(startFrom);
        req.setLimit(limit);
        
        if(null != where){
            for(Map.Entry<String, Object> entry : where.entrySet()){
                req.getWhere().put(entry.getKey(), entry.getValue());
            }        	
        }
        if(null != order)
        	req.getOrderBy().addAll(order);
        return (LongListResponse) new CollectionViewRequestHandler().execute(req);
    }    

    /**
     * Authenticates by viewing the Session target under the project root with the given
     * credentials. Returns the session value from the first row and column of the response.
     */
    public String login(String name, String pwd) 
    {
      CollectionViewRequest req = new CollectionViewRequest();
      
      PlainAuthScheme sch = new PlainAuthScheme();
      sch.setUserName(name);
      sch.setPassword(pwd);
      req.setScheme(sch);
      req.setTarget(Session.class.getName());
      req.setColumns(Arrays.asList(new String[]{Session.f_session.getName()}));
      req.setParentId(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());

      LongListResponse res = (LongListResponse) new CollectionViewRequestHandler().execute(req);
  	  return (String)res.getCell(0, 0);
    }
    
    public void logout(String name, String sID) throws Exception 
    {
    }

    /**
     * Returns the folder id at index 0, followed by one child folder id per name in files, in
     * order; two names give an array of length 3.
     */
    public long[]	createTestFolder(long root, String folder, String[] files)
    {
    	long res[] = new long[1+files.length];
    	res[0] = createFile(root, folder, null);
    	int i=1;
    	for(String file:files)
    		res[i++]=createFile(res[0], file, null);
    	return res;
    }

	/**
	 * Invalidates the tree cache from the ground node, so later reads rebuild the cached tree
	 * data.
	 */
	public void invalidateTreeCache() {
		((ITreeCache)ApiStack.getInterface(ITreeCache.class)).invalidateNode(SrvApiConsts.ReservedKeys.GROUND.getKey());
	}

	/**
	 * Links user u to project p by creating a user-to-project file that holds the group id, the
	 * access level and the default manager level. The three-argument form uses access level 0.
	 */
	public static void connectUserToProject(long p, long u, SrvApiConsts.Group group, int accessLevel) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		gen.createFile(p, FTUserToProject.class, FTUserToProject.userId, u, FTUserToProject.groupId, group.id, FTUserToProject.accessLevel, accessLevel, FTUserToProject.managerLevel, FTUserToProject.MANAGER_LEVEL_DEFAULT);
	}

	public static void connectUserToProject(long p, long u, SrvApiConsts.Group group) {
		connectUserToProject(p, u, group, 0);
	}
	
}

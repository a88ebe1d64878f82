/*
 * Exposes, as a GWT RPC servlet, the admin operations of an installation: password checks,
 * validating and writing the pool configuration, starting database create, update, backup and
 * restore work on background threads, and reporting installation and notification settings. State
 * is shared through servlet context attributes: BUSY_KEY marks a running job, ERROR_KEY carries a
 * job's failure, and ServerInstance.KEY holds the running server. The create, update, backup and
 * restore calls validate the password, then under BUSY_LOCK check the busy flag, clear any old
 * error and set the flag, and only then start their thread. Callers can poll checkBusy or
 * queryDBConfiguration, which report a stored error once and then remove it.
 */
package com.beldevex.services.admservlet;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.beldevex.cfg.AppSettings;
import com.beldevex.cfg.PoolConfigurationReader;
import com.beldevex.cfg.PoolConfigurationWriter;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.admservlet.intf.AdminInformation;
import com.beldevex.services.admservlet.intf.AdminService;
import com.beldevex.services.admservlet.intf.AdminServiceException;
import com.beldevex.services.admservlet.intf.AuthException;
import com.beldevex.services.admservlet.intf.InstallationProps;
import com.beldevex.services.admservlet.intf.PoolConfigurationException;
import com.beldevex.services.admservlet.intf.QueryDbException;
import com.beldevex.services.admservlet.intf.ServerBusyException;
import com.beldevex.services.admservlet.thread.BackupDatabaseThread;
import com.beldevex.services.admservlet.thread.CreateDatabaseThread;
import com.beldevex.services.admservlet.thread.RestoreDatabaseThread;
import com.beldevex.services.admservlet.thread.UpdateDatabaseThread;
import com.beldevex.services.util.ServerInstance;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-request state in fields, so every method reads what it needs from the servlet
 * context and the current thread's request.
 */
public class AdminServiceImpl extends RemoteServiceServlet implements
		AdminService {

	private static final long serialVersionUID = -3226064944802951892L;
	
	/**
	 * Context attribute holding a Boolean that is set to true under BUSY_LOCK before each worker
	 * thread starts. In this class it is reset to false only when writing pool.conf fails in
	 * createDatabase2.
	 */
	public static String BUSY_KEY = "com.beldevex.admin.server.busy";
	/**
	 * Context attribute holding an Exception. It is cleared when a new job starts, and removed as
	 * soon as checkBusy or queryDBConfiguration has reported it.
	 */
	public static String ERROR_KEY = "com.beldevex.admin.server.error";
	
	/**
	 * Static, so every instance of this servlet in the JVM shares it. It makes the busy check and
	 * the busy set one atomic step, so two concurrent requests cannot both start a job.
	 */
	private static final Object BUSY_LOCK = new Object();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		m_logger.debug("AdminServiceImpl servlet initialized");
		
	}
	
	private static Log m_logger = LogFactory.getLog(AdminServiceImpl.class);
	
	/**
	 * A false password check gives AuthException. A GwtServerException whose message contains
	 * "Server not running" is treated specially; every other message is rethrown as a
	 * RuntimeException.
	 */
	public void validatePassword(String pwd) throws AuthException{
		try {
			if(!ServerInstance.checkAdminPassword(getServletContext(), pwd)){
				throw new AuthException();
			}
		} catch (GwtServerException e) {
			String excString = e.getMessage();
			if(excString!=null && excString.indexOf("Server not running")>-1) {
				// With the server down, a readable pool.conf means a database is configured, so
				// the failure is real. With no pool.conf, only an empty password is accepted,
				// which lets a fresh installation be set up.
				if(readPoolConfiguration() != null) {
					throw new RuntimeException(e);
				} else {
					if(!"".equals(pwd))
						throw new AuthException();
				}
			} else {
				throw new RuntimeException(e);
			}			
		}
	}
		
	/**
	 * Returns null when no ServerInstance is stored in the context. Otherwise it registers the
	 * instance on first use and returns its server, wrapping any failure in a RuntimeException.
	 */
	private Server getServer() {
		try {
			ServerInstance si = (ServerInstance) getServletContext().
				getAttribute(ServerInstance.KEY);
			if(si == null)
				return null;
			if(!si.isRegistered())
				si.doRegistration();
			return si.getServer();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	private void checkServerBusy() throws ServerBusyException {
		// A missing attribute counts as not busy.
		Boolean buy = (Boolean) getServletContext().getAttribute(BUSY_KEY);
		if(buy != null && buy)
			throw new ServerBusyException();
	}
	
	/**
	 * Validation runs before the lock, and checkAppFolder may already create the app folder there.
	 * Under the lock, the call requires that no ServerInstance exists yet. restoreFile may be
	 * null, as createDatabase passes.
	 */
	@Override
	public void createDatabase2(String pwd, PoolConfiguration poolCfg, String restoreFile) throws AuthException, ServerBusyException, PoolConfigurationException {
		validatePassword(pwd);
		validatePoolConfiguration(poolCfg);
		
		synchronized (BUSY_LOCK) {
			checkServerBusy();
			getServletContext().removeAttribute(ERROR_KEY);

			ServerInstance si = (ServerInstance) getServletContext().
				getAttribute(ServerInstance.KEY);
			if(si != null) {
				throw new RuntimeException("Server is already running");
			}		

			getServletContext().setAttribute(BUSY_KEY, new Boolean(true));
		}
	
		//write pool cfg		
		String filePath = new File(getServletContext().getRealPath("/"), "WEB-INF/conf/pool.conf").getAbsolutePath();
		try {
			PoolConfigurationWriter.write(filePath, poolCfg);
			if(poolCfg.getAppFolder()!=null && !"".equals(poolCfg.getAppFolder())) {
				AppSettings.setSetting(m_logger, getServletContext(), AppSettings.APPDATAFOLDER, poolCfg.getAppFolder());
				AppSettings.saveSettings(m_logger, getServletContext());
			}
			
			m_logger.debug("Pool configuration written to: "+filePath);
		} catch (IOException e) {
			// No thread will be started, so the flag is cleared here; otherwise every later job
			// call would get ServerBusyException.
			getServletContext().setAttribute(BUSY_KEY, new Boolean(false));
			throw new RuntimeException(e);
		}
		
		CreateDatabaseThread cdThread = new CreateDatabaseThread(m_logger, getServletContext());
		
		// The thread gets the configuration as parsed back from the file just written, not poolCfg
		// itself; this is null if that read fails.
		cdThread.setConfig(readPoolConfiguration());
		cdThread.setRestoreFromFile(restoreFile);
		cdThread.start();			
	}	
	
	@Override
	public void createDatabase(String pwd, PoolConfiguration poolCfg) throws AuthException, ServerBusyException, PoolConfigurationException {
		createDatabase2(pwd, poolCfg, null);
	}	
	
	/**
	 * For the embedded Derby driver, the database location must not exist yet. Each of the app,
	 * index, BLOB and OLAP folders must be absolute and, if it exists, must be a directory. For
	 * example, "data/app" fails with "App folder must be an absolute path".
	 */
	private void validatePoolConfiguration(PoolConfiguration poolCfg) throws PoolConfigurationException {
		if(poolCfg instanceof OwnPoolConfiguration) {
			OwnPoolConfiguration ownPoolCfg = (OwnPoolConfiguration)poolCfg;
			if("org.apache.derby.jdbc.EmbeddedDriver".equals(ownPoolCfg.getDriver())) {
				File f = new File(ownPoolCfg.getLocation());
				if(f.exists()) {
					PoolConfigurationException pce = new PoolConfigurationException();
					pce.setMessage("Specified location folder already exist. Please remove before creating new database.");
					throw pce;
				}
			}
		}

		File dataFolder = new File(poolCfg.getAppFolder());
		if(!dataFolder.isAbsolute()) {
			throw new PoolConfigurationException("App folder must be an absolute path");
		}
		if(dataFolder.exists()) {
			if(!dataFolder.isDirectory())
				throw new PoolConfigurationException("App folder is not a directory");
		}


		// Runs only after the absolute and directory checks, so a relative path is never created.
		// It can create the app folder even if a later folder check then fails.
		checkAppFolder(dataFolder);
		
		File indxfolder = new File(poolCfg.getIndexFolder());
		if(!indxfolder.isAbsolute()) {
			throw new PoolConfigurationException("Index folder must be an absolute path");
		}
		if(indxfolder.exists()) {
			if(!indxfolder.isDirectory())
				throw new PoolConfigurationException("Index folder is not a directory");
		}
		
		File blobFolder = new File(poolCfg.getBlobFolder());
		if(!blobFolder.isAbsolute()) {
			throw new PoolConfigurationException("BLOB folder must be an absolute path");
		}
		if(blobFolder.exists()) {
			if(!blobFolder.isDirectory())
				throw new PoolConfigurationException("BLOB folder is not a directory");
		}

		File olapFolder = new File(poolCfg.getOlapFolder());
		if(!olapFolder.isAbsolute()) {
			throw new PoolConfigurationException("OLAP folder must be an absolute path");
		}
		if(olapFolder.exists()) {
			if(!olapFolder.isDirectory())
				throw new PoolConfigurationException("OLAP folder is not a directory");
		}

						
	}
	
	/**
	 * Probes write access by creating and then deleting a subfolder tmp_newdb. Any step that fails
	 * becomes a PoolConfigurationException naming the path.
	 */
	private void checkAppFolderPermissions(File dataFolder) throws PoolConfigurationException{
		File testFolder = new File(dataFolder, "tmp_newdb");
		
		if(testFolder.exists()) {
			if(!testFolder.delete()) {
				throw new PoolConfigurationException("Unable to delete <"+testFolder.getAbsolutePath()+">");
			}
		}
		
		if(!testFolder.mkdirs()) {
			throw new PoolConfigurationException("Unable to create folders in <"+dataFolder.getAbsolutePath()+">. Check file permissions");
		}
		
		if(!testFolder.delete()) {
			throw new PoolConfigurationException("Unable to delete folder <"+testFolder.getAbsolutePath()+">");
		}
	}
	
	/**
	 * An existing folder must have no entries at all. A missing folder is created with mkdirs,
	 * whose result is not checked here; the permission probe below runs either way.
	 */
	private void checkAppFolder(File dataFolder) throws PoolConfigurationException{
		if(dataFolder.exists()) {
			if(dataFolder.list().length>0){
				throw new PoolConfigurationException("<" 
						+ dataFolder.getAbsolutePath() + "> is not empty!");
			}
		} else {
			dataFolder.mkdirs();
		}
		
		checkAppFolderPermissions(dataFolder);
	}

	
	/**
	 * Returns null on IOException, and callers read null as meaning no database is configured.
	 */
	private PoolConfiguration readPoolConfiguration() {
		try {
			String filePath = new File(getServletContext().getRealPath("/"), "WEB-INF/conf/pool.conf").getAbsolutePath();
			return PoolConfigurationReader.read(filePath);
			
		} catch (IOException e) {
			m_logger.error(e);
			return null;
		}
	}

	/**
	 * Uses the BACKUPFOLDER setting when present, else "backup" under the default data path. For
	 * example, "/srv/app" gives "/srv/app/backup". With a null parent, File resolves "backup"
	 * against the working directory.
	 */
	private String getBackupPath(InstallationProps props) {
		String txt = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.BACKUPFOLDER);
		if(txt==null)
			txt = new File(props.getDefaultDataPath(), "backup").getAbsolutePath();
		return txt;
	}
	
	@Override
	public InstallationProps getInstallationProps(String pwd) throws AuthException, ServerBusyException {
		// The busy check comes before the password check, so a running job answers with
		// ServerBusyException even when the password is wrong.
		checkServerBusy();
		validatePassword(pwd);
		InstallationProps iprops = new InstallationProps();
		
		iprops.setDefaultDataPath(AppSettings.getSetting(m_logger, getServletContext(), AppSettings.APPDATAFOLDER));
		iprops.setBackupFolder(getBackupPath(iprops));
		
		PoolConfiguration cfg = readPoolConfiguration();
		iprops.setDatabaseExists(cfg!=null);
		if(cfg!=null)
			iprops.setUpgradeNeeded(cfg.isUpgradeNeeded());
		
		return iprops;
	}

	public static void fixZeroUrlPort(EvtaNixSettings settings,
			HttpServletRequest req, ServletContext ctx) {
		if(settings.getServerURL()!=null) {
			try {
				URL url = new URL(settings.getServerURL());
				if(url.getPort() == 0 && 
						url.getHost().equalsIgnoreCase(req.getServerName()) &&
						req.getServerPort() != 0) {
					settings.setServerURL
						(
								req.getScheme() + "://" + req.getServerName() +
								":" + req.getServerPort() + req.getContextPath()
						);
					AppSettings.saveNotificationSettings(m_logger, ctx, settings);
				}
			} catch (MalformedURLException e) {}
		}
	}

	/**
	 * Needs no password. When a database is configured, a live server's answer on modification
	 * takes priority over the stored flag.
	 */
	@Override
	public InstallationProps getInstallationPropsNew() throws ServerBusyException {
		checkServerBusy();
		InstallationProps iprops = new InstallationProps();
		
		iprops.setDefaultDataPath(AppSettings.getSetting(m_logger, getServletContext(), AppSettings.APPDATAFOLDER));
		iprops.setBackupFolder(getBackupPath(iprops));
		
		PoolConfiguration cfg = readPoolConfiguration();
		iprops.setDatabaseExists(cfg!=null);
		if(cfg!=null) {
			Server server = getServer();
			if(server!=null)
				iprops.setUpgradeNeeded(server.isDbModificationNeeded());
			else iprops.setUpgradeNeeded(cfg.isUpgradeNeeded());
		}
		
		//Notification settings
		EvtaNixSettings settings;
		settings = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
		// A missing server URL is filled in from the current request but not saved; only
		// fixZeroUrlPort persists a change.
		if(settings.getServerURL()==null) {
			HttpServletRequest req = getThreadLocalRequest();
			settings.setServerURL(
					req.getScheme() + "://" + req.getServerName() +
					":" + req.getServerPort() + req.getContextPath()
			);
		} else {
			fixZeroUrlPort(settings, getThreadLocalRequest(), getServletContext());
		}
		iprops.setNotificationSettings(settings);
		
		return iprops;
	}	
	
	@Override
	public PoolConfiguration queryDBConfiguration(String pwd) throws AuthException,
			ServerBusyException, QueryDbException {
		checkServerBusy();
		validatePassword(pwd);
		
		// pool.conf is read before the error check, but a pending job error is thrown first and
		// then removed, so it is reported only once.
		PoolConfiguration poolCfg = readPoolConfiguration();

		Exception e = (Exception) getServletContext().
			getAttribute(ERROR_KEY);		
		if(e!=null) {
			getServletContext().removeAttribute(ERROR_KEY);
			throw new QueryDbException(e.getMessage());
		}
		
		if(poolCfg!=null) {
			Server server = getServer();
			// Once a configuration exists, a server is required; upgradeNeeded is overwritten with
			// the live value.
			if(server==null) {
				throw new RuntimeException("Server not found");
			}
			poolCfg.setUpgradeNeeded(server.isDbModificationNeeded());
			return poolCfg;
		}
		
		return null;	
	}


	/**
	 * Unlike createDatabase2, this requires a ServerInstance to already exist in the context.
	 */
	@Override
	public void updateDatabase(String password) throws AuthException,
			ServerBusyException {
		validatePassword(password);
		
		synchronized (BUSY_LOCK) {
			checkServerBusy();
			
			getServletContext().removeAttribute(ERROR_KEY);
			
			ServerInstance si = (ServerInstance) getServletContext().
				getAttribute(ServerInstance.KEY);
			if(si == null) {
				throw new RuntimeException("Server is not running");
			}
			
			getServletContext().setAttribute(BUSY_KEY, new Boolean(true));
		}
		
		new UpdateDatabaseThread(m_logger, getServletContext()).start();
		
	}
		
	@Override
	public EvtaNixSettings loadNotificationsSettings(String password)
			throws AuthException {
		validatePassword(password);
		
		EvtaNixSettings result;
		
		result = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
		// Fills in the server URL the same way getInstallationPropsNew does, without saving it.
		if(result.getServerURL()==null) {
			HttpServletRequest req = getThreadLocalRequest();
			result.setServerURL(
					req.getScheme() + "://" + req.getServerName() +
					":" + req.getServerPort() + req.getContextPath()
			);
		} else {
			fixZeroUrlPort(result, getThreadLocalRequest(), getServletContext());
		}
		return result;
	}

	@Override
	public void saveNotificationsSettings(String password, EvtaNixSettings settings) {
		try {
			// The interface method declares no checked exceptions, so an AuthException is wrapped.
			validatePassword(password);
		} catch (AuthException e) {
			throw new RuntimeException(e);
		}
		AppSettings.saveNotificationSettings(m_logger, getServletContext(), settings);
	}
	
	/**
	 * Builds one modification request with two operations on the same target type, one setting the
	 * password and one the email, and runs it through ServerInstance with the current request. The
	 * email setting is stored only after that succeeds. Any Throwable is logged and passed on as
	 * an AdminServiceException carrying only its message.
	 */
	@Override
	public void saveAdminInformation(AdminInformation info) throws AdminServiceException {
		
		try {
			//create and execute modification request

			ModificationRequest mrq = new ModificationRequest();
			PlainAuthScheme auth = new PlainAuthScheme();
			auth.setUserName("Admin");
			auth.setPassword("");
			mrq.setScheme(auth);
			
			mrq.setParentId(3l);
			{
			Operation op = new Operation();
			op.setId(new Long(110));
			op.setProp("password", info.getPassword());
			op.setTarget("com.beldevex.server.plugins.kernel.files.FTUser");
			mrq.addOperation(op);
			}
			{
			Operation op = new Operation();
			op.setId(new Long(110));
			op.setProp("email", info.getEmail());
			op.setTarget("com.beldevex.server.plugins.kernel.files.FTUser");
			mrq.addOperation(op);
			}
			
			ServerInstance.executeOperation(	
					getThreadLocalRequest(),
					getServletContext(),
					new ModificationRequestHandler(),
					mrq
			);
			
			AppSettings.setSetting(m_logger, getServletContext(),
					AppSettings.ADMINEMAIL, info.getEmail());
			AppSettings.saveSettings(m_logger, getServletContext());
			
		} catch (Throwable e) {
			m_logger.error(e);
			throw new AdminServiceException(e.getMessage());
		}
	}

	/**
	 * Follows the same lock-and-flag sequence as updateDatabase; destFolder is handed to the
	 * thread as its destination file.
	 */
	@Override
	public void backupDatabase(String pwd, String destFolder) throws AuthException,
			ServerBusyException {
		validatePassword(pwd);
		
		synchronized (BUSY_LOCK) {
			checkServerBusy();
			
			getServletContext().removeAttribute(ERROR_KEY);
			
			ServerInstance si = (ServerInstance) getServletContext().
				getAttribute(ServerInstance.KEY);
			if(si == null) {
				throw new RuntimeException("Server is not running");
			}
			
			getServletContext().setAttribute(BUSY_KEY, new Boolean(true));
		}
		
		BackupDatabaseThread thread = new BackupDatabaseThread(m_logger, getServletContext());
		thread.setDestinationFile(destFolder);
		thread.start();
	}

	/**
	 * Follows the same lock-and-flag sequence as backupDatabase; sourceFolder is handed to the
	 * thread as its source file.
	 */
	@Override
	public void restoreDatabase(String pwd, String sourceFolder) throws AuthException,
			ServerBusyException {
		validatePassword(pwd);
		
		synchronized (BUSY_LOCK) {
			checkServerBusy();
			
			getServletContext().removeAttribute(ERROR_KEY);
			
			ServerInstance si = (ServerInstance) getServletContext().
				getAttribute(ServerInstance.KEY);
			if(si == null) {
				throw new RuntimeException("Server is not running");
			}
			
			getServletContext().setAttribute(BUSY_KEY, new Boolean(true));
		}
		
		RestoreDatabaseThread thread = new RestoreDatabaseThread(m_logger, getServletContext());
		thread.setSourceFile(sourceFolder);
		thread.start();
	}

	@Override
	public void checkBusy() throws ServerBusyException, QueryDbException {
		// While busy, the exception is thrown before the error check, so a stored error stays
		// until the first call made when not busy.
		checkServerBusy();
		Exception e = (Exception) getServletContext().
		getAttribute(ERROR_KEY);		
		if(e!=null) {
			getServletContext().removeAttribute(ERROR_KEY);
			throw new QueryDbException(e.getMessage());
		}
	}
	
}

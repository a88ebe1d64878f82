package com.beldevex.server.plugins.kernel;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.db.dml.PrepSqlCache;
import com.beldevex.dbo.DBOActualization;
import com.beldevex.dbo.DBOVersion;
import com.beldevex.dbo.ExDBOATables;
import com.beldevex.dbo.ExDBOAUpgProcedures;
import com.beldevex.dbo.IDBObject;
import com.beldevex.dbo.PKEPDBOActualizers;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.messagebus.MessageHandler;
import com.beldevex.server.plugins.kernel.ep.api.IPKEPAPI;
import com.beldevex.server.plugins.kernel.ep.api.PKEPAPIs;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.server.plugins.kernel.ext.br.BackupRestoreDatabase;
import com.beldevex.server.plugins.kernel.ep.srv_ev.PKEPServerEvents;
import com.beldevex.server.plugins.kernel.ep.srv_ev.ServerEvent;
import com.beldevex.server.plugins.kernel.ep.tr_ext.PKEPTranInners;
import com.beldevex.server.plugins.kernel.ep.tr_ext.PKEPTranOuters;
import com.beldevex.server.plugins.kernel.recurring.PKEPRecurringTasks;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.plugins.kernel.services.PKEPServices;
import com.beldevex.server.plugins.kernel.services.ThrdWatcher;
import com.beldevex.server.plugins.kernel.tables.EntityJournal;
import com.beldevex.server.plugins.kernel.tables.NextId;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IDatabaseInfo;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.IMessageBus;
import com.beldevex.server.srvapi.IMiscIdGenerator;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISOQuery;
import com.beldevex.server.srvapi.ISORegistration;
import com.beldevex.server.srvapi.ISrvPrepSqlGetter;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.ISrvSmartTranExtenders;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.server.srvapi.ITimedLock2;
import com.beldevex.server.srvapi.ITransactionWriteLock2;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfiler;
import com.beldevex.utils.ITime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import bsh.Interpreter;

/**
 * The server core without the file system: plugins and extension points, registration of tables
 * and data preparation procedures, database creation and upgrade, the modes with their Api layers,
 * transactions, DB queues, named ids, locks, the message bus, periodical tasks and services.
 * <p>
 * Lifecycle: construction, addPlugin(s), doRegistration, isDbModificationNeeded/doDbModification,
 * init, startServices ... stopServices, finit. init and finit may be repeated.
 * <p>
 * enterMode pushes on the thread's ApiStack the core Api, the server layer (this server and the
 * kernel services), in Registration mode the registration layer, in Running mode the Api
 * extensions (PKEPAPIs), then the layers of every plugin, and in Running mode a transaction.
 * leaveMode pops the transactions opened since and every layer pushed by the matching enterMode.
 */
public class BasicServer implements IBasicServer, ISODbInfo, ISOQuery, ISORegistration {

	/**
	 * Entity name of the journal of the completed data preparation procedures.
	 */
	public static final String DPP_TABLE = BasicServer.class.getName() + ".DataPreparationProcedures";

	/**
	 * Errors of the server lifecycle.
	 */
	public static class ServerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ServerException(String msg) {
			super(msg);
		}

		public ServerException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * Items of the DB queues, one row per item, in the order of their ids.
	 */
	public static class TDbQueue extends TableDef {
		public static final FieldDef item_id = FieldDef.createScalarField("item_id", FieldDef.ColumnType.LONG, true);
		public static final FieldDef queue_id = FieldDef.createScalarField("queue_id", FieldDef.ColumnType.LONG, true);
		public static final FieldDef item_data = FieldDef.createScalarField("item_data", FieldDef.ColumnType.BLOB, true);

		public TDbQueue() {
			addField(1, item_id);
			addField(2, queue_id);
			addField(3, item_data);
			addPrimaryKey(4, "pk", new String[] { item_id.getName() });
			addIndex(5, "idx_queue", new String[] { queue_id.getName(), item_id.getName() }, false, true);
		}
	}

	/**
	 * The dictionary of named ids.
	 */
	public static class TNamedDbId extends TableDef {
		public static final FieldDef name_id = FieldDef.createScalarField("name_id", FieldDef.ColumnType.LONG, true);
		public static final FieldDef id_name = FieldDef.createStringField("id_name", FieldDef.ColumnType.VARCHAR, 255, true, null);

		public TNamedDbId() {
			addField(1, name_id);
			addField(2, id_name);
			addPrimaryKey(3, "pk", new String[] { name_id.getName() });
			addIndex(4, "idx_name", new String[] { id_name.getName() }, true, true);
		}
	}

	protected Api m_coreApi;

	private final List<IPlugin> m_plugins = new ArrayList<IPlugin>();
	private volatile List<IPlugin> m_orderedPlugins;
	private final Map<String, IPKExtensionPoint> m_extensionPoints = new LinkedHashMap<String, IPKExtensionPoint>();
	private final UpgradeRunner m_upgradeRunner = new UpgradeRunner();
	private final List<DataPreparationProcedure> m_dpps = new ArrayList<DataPreparationProcedure>();
	private Set<String> m_completedDpps;
	private volatile boolean m_registered;
	private volatile boolean m_apiPrepared;
	private volatile boolean m_dbosActualized;

	private final PeriodicalTasksExecutor m_ptExecutor = new PeriodicalTasksExecutor(this);
	private final ThreadLocal<Stack<ModeFrame>> m_modes = new ThreadLocal<Stack<ModeFrame>>() {
		@Override
		protected Stack<ModeFrame> initialValue() {
			return new Stack<ModeFrame>();
		}
	};

	private final NextId m_tFileIds = new NextId(BasicServer.class.getName() + ".FileIds");
	private final NextId m_tMiscIds = new NextId(BasicServer.class.getName() + ".MiscIds");
	private final IdGenerator m_idGenerator = new IdGenerator(100, m_tFileIds);
	private final IdGenerator m_miscIdGenerator = new IdGenerator(100, m_tMiscIds);
	private final EntityJournal m_dppJournal = new EntityJournal(DPP_TABLE);

	private final PrepSqlCache m_prepSqlCache = new PrepSqlCache();
	private final TranFactory m_tranFactory = new TranFactory();
	private final MessageBus m_messageBus = new MessageBus();
	private final ThrdWatcher.Registry m_thrdRegistry = new ThrdWatcher.Registry();
	private final DbQueueFactory m_queueFactory = new DbQueueFactory();
	private final NamedDbId m_namedDbId = new NamedDbId();
	private final ReentrantLock m_writeLock = new ReentrantLock();
	private final Map<Object, ReentrantLock> m_objectLocks = new HashMap<Object, ReentrantLock>();
	private final IProfiler m_profiler = new IProfiler.Profiler();
	private final IIdDef m_idDef = new IIdDef.LongIdDef();
	private Api m_apisApi = new Api();

	/**
	 * The base Api must hold IPooledConnection (and IServerParameters, LogFactory); the database
	 * information (from a pooled connection) and the system clock (ITime) are added to it unless it
	 * has them.
	 */
	public BasicServer(Api baseApi) throws Exception {
		m_coreApi = baseApi;
		if (null == m_coreApi.queryIntfImplementor(ITime.class))
			m_coreApi.setIntfImplementor(ITime.class, new ITime() {
				@Override
				public long currentTimeMillis() {
					return System.currentTimeMillis();
				}
			});
		if (null == m_coreApi.queryIntfImplementor(IDatabaseInfo.class)) {
			IPooledConnection pool = m_coreApi.getIntfImplementor(IPooledConnection.class);
			Connection con = pool.getPooledConnection();
			try {
				final UpgradeRunner.DbType dbType = UpgradeRunner.getDbType(con);
				String q = con.getMetaData().getIdentifierQuoteString();
				final String quote = null == q ? "\"" : q.trim();
				m_coreApi.setIntfImplementor(IDatabaseInfo.class, new IDatabaseInfo() {
					@Override
					public String getIdentifierQuoteString() {
						return quote;
					}

					@Override
					public UpgradeRunner.DbType getDbType() {
						return dbType;
					}
				});
			} finally {
				pool.returnConnection(con);
			}
		}
	}

	public BasicServer(Api baseApi, List<IPlugin> plugins) throws Exception {
		this(baseApi);
		addPlugins(plugins);
	}

	// ------------------------------------------------------------------ plugins

	public void addPlugin(IPlugin plugin) {
		if (plugin instanceof PKPlugin)
			((PKPlugin) plugin).setRootExtensionPoint(this);
		m_plugins.add(plugin);
		m_orderedPlugins = null;
	}

	public void addPlugins(List<IPlugin> plugins) {
		for (IPlugin p : plugins)
			addPlugin(p);
	}

	public List<IPlugin> getPlugins() {
		return Collections.unmodifiableList(m_plugins);
	}

	/**
	 * The plugins in the order they were added, each moved after the plugins it depends on.
	 * Dependencies on plugins that are not there are logged and ignored.
	 */
	List<IPlugin> orderPlugins() {
		List<IPlugin> cached = m_orderedPlugins;
		if (null != cached)
			return new ArrayList<IPlugin>(cached);
		Map<String, IPlugin> byName = new HashMap<String, IPlugin>();
		for (IPlugin p : m_plugins)
			byName.put(p.getPluginName(), p);
		List<IPlugin> res = new ArrayList<IPlugin>();
		Set<IPlugin> visiting = new HashSet<IPlugin>();
		for (IPlugin p : m_plugins)
			orderPlugin(p, byName, res, visiting);
		m_orderedPlugins = new ArrayList<IPlugin>(res);
		return res;
	}

	private void orderPlugin(IPlugin p, Map<String, IPlugin> byName, List<IPlugin> res, Set<IPlugin> visiting) {
		if (res.contains(p))
			return;
		if (!visiting.add(p))
			throw new ServerException("Cyclic dependency of plugin " + p.getPluginName());
		String[] deps = p.getDependencies();
		if (null != deps)
			for (String d : deps) {
				IPlugin dp = byName.get(d);
				if (null == dp)
					ApiAlgs.getLog(this).warn("Plugin " + p.getPluginName() + " depends on missing plugin " + d);
				else if (dp != p)
					orderPlugin(dp, byName, res, visiting);
			}
		visiting.remove(p);
		res.add(p);
	}

	// ------------------------------------------------------------------ extension points

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IPKExtensionPoint> T getExtensionPoint(Class<T> epClass) {
		return (T) m_extensionPoints.get(epClass.getName());
	}

	@Override
	public IPKExtension getExtension(String epClassName, String id) {
		IPKExtensionPoint ep = m_extensionPoints.get(epClassName);
		return null == ep ? null : ep.getExtension(id);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IPKExtension getExtension(Class epClass, Class extClass) {
		return getExtension(epClass.getName(), extClass.getName());
	}

	@Override
	public void putExtensionPoint(IPKExtensionPoint ep) {
		m_extensionPoints.put(ep.getClass().getName(), ep);
	}

	/**
	 * The extension points no plugin declares.
	 */
	protected void doKernelExtensionPointsRegistration() {
		putExtensionPoint(new PKEPDBObjects());
		putExtensionPoint(new PKEPDBOActualizers());
		putExtensionPoint(new PKEPAPIs());
		putExtensionPoint(new PKEPTranInners());
		putExtensionPoint(new PKEPTranOuters());
		PKEPBackupRestore br = new PKEPBackupRestore();
		br.setServer(this);
		br.putExtension(BackupRestoreDatabase.class.getName(), BackupRestoreDatabase.class);
		putExtensionPoint(br);
		putExtensionPoint(new PKEPServerEvents());
		putExtensionPoint(new PKEPRecurringTasks());
		putExtensionPoint(new PKEPServices());
		getExtensionPoint(PKEPDBOActualizers.class).putExtension(ExDBOATables.class.getName(), ExDBOATables.class);
		getExtensionPoint(PKEPDBOActualizers.class).putExtension(ExDBOAUpgProcedures.class.getName(), ExDBOAUpgProcedures.class);
	}

	void fireServerEvent(ServerEvent event) {
		PKEPServerEvents ep = getExtensionPoint(PKEPServerEvents.class);
		if (null != ep)
			ep.fireEvent(this, event);
	}

	// ------------------------------------------------------------------ registration

	public boolean isRegistered() {
		return m_registered;
	}

	/**
	 * Registers the extension points and extensions of the kernel and of every plugin, then (in
	 * Registration mode) the tables and data preparation procedures, tells the PKEPServerEvents
	 * handlers, and prepares the plugins' Apis.
	 */
	public synchronized void doRegistration() throws ServerException, TableDef.EDBObjectException {
		if (m_registered)
			return;
		List<IPlugin> plugins = orderPlugins();
		doKernelExtensionPointsRegistration();
		for (IPlugin p : plugins)
			p.doExtensionPointsRegistration();
		for (IPlugin p : plugins)
			p.doRegistration();

		loadRegistry();
		enterMode(Mode.Registration);
		try {
			registerTableDef(m_tFileIds);
			registerTableDef(m_tMiscIds);
			registerTableDef(m_dppJournal);
			registerTableDef(new TDbQueue());
			registerTableDef(new TNamedDbId());
			registerTableDef(new DBOVersion());
			registerTableDef(new PKEPRecurringTasks.TRecurringTasks());
			for (IPlugin p : plugins)
				p.doRegistration(this);
			DBOActualization act = new DBOActualization(this);
			act.registerTables(m_upgradeRunner, act.collect());
			fireServerEvent(ServerEvent.PLUGINS_REGISTRATION_FINISHED);
		} finally {
			leaveMode();
		}
		PKEPRecurringTasks rts = getExtensionPoint(PKEPRecurringTasks.class);
		addPeriodicalTask(rts.new Scheduler());
		m_registered = true;
		prepareApi();
	}

	/**
	 * Reads the stored table names and versions and the completed procedures.
	 */
	void loadRegistry() {
		IPooledConnection pool = m_coreApi.getIntfImplementor(IPooledConnection.class);
		try {
			Connection con = pool.getPooledConnection();
			try {
				m_upgradeRunner.load(con);
				Set<String> done = new LinkedHashSet<String>();
				if (m_upgradeRunner.getStoredVersion(DPP_TABLE) >= 0)
					done.addAll(m_dppJournal.getNames(con, m_upgradeRunner.getTableDbName(DPP_TABLE)));
				m_completedDpps = done;
				if (!con.getAutoCommit())
					con.commit();
			} finally {
				pool.returnConnection(con);
			}
		} catch (SQLException e) {
			throw new ServerException("Cannot read the database registry", e);
		}
	}

	void prepareApi() {
		pushServerLayers();
		try {
			for (IPlugin p : orderPlugins())
				p.prepareApi();
			Api apis = new Api();
			List<IPKEPAPI> insts = getExtensionPoint(PKEPAPIs.class).fillApi(apis);
			m_messageBus.clear();
			for (IPKEPAPI inst : insts)
				m_messageBus.subscribe(inst);
			m_apisApi = apis;
		} finally {
			ApiStack.popInterface(2);
		}
		m_apiPrepared = true;
	}

	@Override
	public void registerTableDef(TableDef td) {
		m_upgradeRunner.register(td);
	}

	@Override
	public void registerDataPreparationProcedure(DataPreparationProcedure dpp) {
		m_dpps.add(dpp);
	}

	// ------------------------------------------------------------------ ISOQuery, ISODbInfo

	@Override
	public Object quieryEntity(String name) {
		return m_upgradeRunner.getTableDef(name);
	}

	@Override
	public Object getEntity(String name) {
		Object res = quieryEntity(name);
		if (null == res)
			throw new EServerObjectNotFound(name);
		return res;
	}

	@Override
	public String getTableDbName(String tableName) {
		if (!m_upgradeRunner.isLoaded())
			loadRegistry();
		return m_upgradeRunner.getTableDbName(tableName);
	}

	/**
	 * Class names of the procedures completed when the registry was last read (before the current
	 * database modification).
	 */
	@Override
	public Collection<String> getCompletedDataPreparationProcedures() {
		return null == m_completedDpps ? Collections.<String>emptySet() : Collections.unmodifiableSet(m_completedDpps);
	}

	// ------------------------------------------------------------------ database

	/**
	 * True when a registered table is missing or older than its definition, or a registered data
	 * preparation procedure has not been completed.
	 */
	public boolean isDbModificationNeeded() throws TableDef.EReferenceError, ServerException {
		if (!m_registered)
			throw new ServerException("The server is not registered");
		loadRegistry();
		if (m_upgradeRunner.isModificationNeeded())
			return true;
		for (DataPreparationProcedure dpp : m_dpps)
			if (!m_completedDpps.contains(dpp.getClass().getName()))
				return true;
		return false;
	}

	/**
	 * Creates or upgrades the tables (Upgrade mode), then runs the data preparation procedures in
	 * Running mode.
	 */
	public void doDbModification() throws Exception {
		if (!m_registered)
			throw new ServerException("The server is not registered");
		loadRegistry();
		enterMode(Mode.Upgrade);
		try {
			m_upgradeRunner.upgrade(ApiStack.getInterface(Connection.class));
		} finally {
			leaveMode();
		}
		enterMode(Mode.Running);
		try {
			runDataPreparationProcedures();
			ISrvSmartTranFactory.Helper.commit();
		} finally {
			leaveMode();
		}
		loadRegistry();
	}

	/**
	 * Runs each registered procedure not yet recorded in the journal, in registration order, records
	 * it (by class name) and commits after each; then actualizes the database objects
	 * (PKEPDBObjects), which take over the files the procedures made.
	 */
	protected void runDataPreparationProcedures() throws Exception {
		String journal = getTableDbName(DPP_TABLE);
		Set<String> done = new HashSet<String>(m_dppJournal.getNames(ApiStack.getInterface(Connection.class), journal));
		for (DataPreparationProcedure dpp : new ArrayList<DataPreparationProcedure>(m_dpps)) {
			String name = dpp.getClass().getName();
			if (done.contains(name))
				continue;
			ApiAlgs.getLog(this).info("Data preparation: " + dpp.getEntityName());
			dpp.run();
			List<DataPreparationProcedure> rec = new ArrayList<DataPreparationProcedure>();
			rec.add(new DataPreparationProcedure(name) {
				@Override
				public void run() throws Exception {
				}
			});
			m_dppJournal.add(ApiStack.getInterface(Connection.class), journal, rec);
			ISrvSmartTranFactory.Helper.commit();
			done.add(name);
		}
		actualizeDBObjects();
	}

	/**
	 * Brings the database objects of PKEPDBObjects up to date; this also puts the filetypes they
	 * define into PKEPFiletypes.
	 */
	protected void actualizeDBObjects() {
		DBOActualization act = new DBOActualization(this);
		List<IDBObject> dbos = act.collect();
		act.registerTables(m_upgradeRunner, dbos);
		act.actualize(dbos);
		m_dbosActualized = true;
	}

	/**
	 * Alters a live table from one definition to the other, in the current transaction when there is
	 * one.
	 */
	public void updateTableDef(TableDef oldDef, TableDef newDef) {
		Connection con = ApiStack.queryInterface(Connection.class);
		try {
			if (null != con) {
				m_upgradeRunner.updateTableDef(con, oldDef, newDef);
				return;
			}
			IPooledConnection pool = m_coreApi.getIntfImplementor(IPooledConnection.class);
			con = pool.getPooledConnection();
			try {
				con.setAutoCommit(false);
				m_upgradeRunner.updateTableDef(con, oldDef, newDef);
			} finally {
				pool.returnConnection(con);
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
	}

	// ------------------------------------------------------------------ init, finit

	/**
	 * Prepares the Apis again after finit, actualizes the database objects, calls every plugin's
	 * init in Running mode, sends SERVER_INIT and starts the periodical tasks.
	 */
	public void init() {
		if (!m_registered)
			throw new ServerException("The server is not registered");
		if (!m_apiPrepared)
			prepareApi();
		if (!m_dbosActualized)
			actualizeDBObjects();
		List<IPlugin> plugins = orderPlugins();
		enterMode(Mode.Running);
		try {
			for (IPlugin p : plugins)
				p.init();
			ISrvSmartTranFactory.Helper.commit();
			fireServerEvent(ServerEvent.SERVER_INIT);
			ISrvSmartTranFactory.Helper.commit();
		} finally {
			leaveMode();
		}
		PKEPRecurringTasks rts = getExtensionPoint(PKEPRecurringTasks.class);
		rts.setInitTime(ITime.ITimeHelper.currentTimeMillis());
		m_ptExecutor.start();
	}

	/**
	 * Stops the periodical tasks and calls every plugin's finit (in reverse order).
	 */
	public void finit() {
		m_ptExecutor.stop();
		List<IPlugin> plugins = orderPlugins();
		Collections.reverse(plugins);
		RuntimeException first = null;
		for (IPlugin p : plugins)
			try {
				p.finit();
			} catch (RuntimeException e) {
				ApiAlgs.getLog(this).error("finit of " + p.getPluginName(), e);
				if (null == first)
					first = e;
			}
		m_apiPrepared = false;
		m_dbosActualized = false;
		m_namedDbId.clear();
		if (null != first)
			throw first;
	}

	@Override
	public void addPeriodicalTask(ServerPeriodicalTask task) {
		m_ptExecutor.addTask(task);
	}

	// ------------------------------------------------------------------ services

	/**
	 * Starts the service manager (SRV_SERVICE_MANAGER), which starts its subservices.
	 */
	public void startServices() {
		enterMode(Mode.Running);
		try {
			ICurrentUser.Helper.pushSystem();
			try {
				PKEPServices ep = getExtensionPoint(PKEPServices.class);
				ep.startService(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey());
			} finally {
				ICurrentUser.Helper.popUser();
			}
		} finally {
			leaveMode();
		}
	}

	/**
	 * Asks the service manager to stop; it reaches STOPPED when its subservices have ended.
	 */
	public void stopServices() {
		PKEPServices ep = getExtensionPoint(PKEPServices.class);
		ep.stopService(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey());
	}

	public void stopServicesAndWait() throws InterruptedException {
		stopServices();
		while (IService.State.STOPPED != queryServiceState(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey()))
			Thread.sleep(50);
	}

	public IService.State queryServiceState(long serviceId) {
		PKEPServices ep = getExtensionPoint(PKEPServices.class);
		return null == ep ? IService.State.STOPPED : ep.queryServiceState(serviceId);
	}

	// ------------------------------------------------------------------ scripts

	public void executeBeanShell(File f) {
		executeBeanShell(f, true);
	}

	/**
	 * Runs the script if the file exists; "server" is this server. With inRunningMode the script runs
	 * in Running mode as the system user and its transaction is committed.
	 */
	public void executeBeanShell(File f, boolean inRunningMode) {
		if (null == f || !f.exists())
			return;
		try {
			Interpreter bsh = new Interpreter();
			bsh.setClassLoader(getClass().getClassLoader());
			bsh.set("server", this);
			if (inRunningMode) {
				enterMode(Mode.Running);
				try {
					ICurrentUser.Helper.pushSystem();
					try {
						bsh.source(f.getAbsolutePath());
						ISrvSmartTranFactory.Helper.commit();
					} finally {
						ICurrentUser.Helper.popUser();
					}
				} finally {
					leaveMode();
				}
			} else {
				pushServerLayers();
				try {
					bsh.source(f.getAbsolutePath());
				} finally {
					ApiStack.popInterface(2);
				}
			}
		} catch (Exception e) {
			throw new ServerException("Script " + f + " failed", e);
		}
	}

	// ------------------------------------------------------------------ modes

	/**
	 * The layers and transactions one enterMode pushed.
	 */
	static class ModeFrame {
		final Mode mode;
		int layers;
		int tranDepth = -1;
		Connection upgradeCon;

		ModeFrame(Mode mode) {
			this.mode = mode;
		}

		void push(Api api) {
			ApiStack.pushApi(api);
			layers++;
		}
	}

	/**
	 * Pushes the core Api and the server layer (no mode); popped with ApiStack.popInterface(2).
	 */
	void pushServerLayers() {
		ApiStack.pushApi(m_coreApi);
		ApiStack.pushApi(createServerLayer());
	}

	Api createServerLayer() {
		Api api = new Api();
		api.setIntfImplementor(IBasicServer.class, this);
		api.setIntfImplementor(ISODbInfo.class, this);
		api.setIntfImplementor(ISOQuery.class, this);
		api.setIntfImplementor(UpgradeRunner.class, m_upgradeRunner);
		api.setIntfImplementor(ISrvPrepSqlGetter.class, m_prepSqlCache);
		api.setIntfImplementor(ISrvSmartTranFactory.class, m_tranFactory);
		api.setIntfImplementor(IMessageBus.class, m_messageBus);
		api.setIntfImplementor(IThrdWatcherRegistrator.class, m_thrdRegistry);
		api.setIntfImplementor(IDbQueueFactory.class, m_queueFactory);
		api.setIntfImplementor(INamedDbId.class, m_namedDbId);
		api.setIntfImplementor(IIdGenerator.class, m_idGenerator);
		api.setIntfImplementor(IMiscIdGenerator.class, m_miscIdGenerator);
		api.setIntfImplementor(IProfiler.class, m_profiler);
		api.setIntfImplementor(IIdDef.class, m_idDef);
		return api;
	}

	@Override
	public void enterMode(Mode mode) {
		ModeFrame f = new ModeFrame(mode);
		boolean ok = false;
		try {
			f.push(m_coreApi);
			Api server = createServerLayer();
			if (Mode.Registration == mode)
				server.setIntfImplementor(ISORegistration.class, this);
			f.push(server);
			if (Mode.Running == mode) {
				if (!m_apiPrepared)
					throw new ServerException("The plugins' Apis are not prepared");
				f.push(m_apisApi);
			}
			for (IPlugin p : orderPlugins()) {
				ApiStack s = new ApiStack();
				p.pushApi(mode, s);
				for (Api a : s.getStack())
					f.push(a);
			}
			if (Mode.Upgrade == mode) {
				Connection con = SrvApiAlgs.getPooledConnection(m_coreApi);
				f.upgradeCon = con;
				Api api = new Api();
				api.setIntfImplementor(Connection.class, con);
				f.push(api);
			}
			if (Mode.Running == mode) {
				f.tranDepth = m_tranFactory.depth();
				m_tranFactory.push();
			}
			m_modes.get().push(f);
			ok = true;
		} finally {
			if (!ok)
				unwind(f, false);
		}
	}

	@Override
	public void leaveMode() {
		Stack<ModeFrame> modes = m_modes.get();
		if (modes.isEmpty())
			throw new ServerException("leaveMode without enterMode");
		unwind(modes.pop(), true);
	}

	private void unwind(ModeFrame f, boolean popPlugins) {
		try {
			if (f.tranDepth >= 0)
				while (m_tranFactory.depth() > f.tranDepth)
					m_tranFactory.pop();
			if (null != f.upgradeCon) {
				try {
					f.upgradeCon.commit();
				} catch (SQLException e) {
					ApiAlgs.getLog(this).error("Upgrade commit failed", e);
				}
				SrvApiAlgs.returnPooledConnection(m_coreApi, f.upgradeCon);
			}
			if (popPlugins) {
				List<IPlugin> plugins = orderPlugins();
				Collections.reverse(plugins);
				for (IPlugin p : plugins)
					p.popApi(f.mode, new ApiStack());
			}
		} finally {
			for (int i = 0; i < f.layers; i++)
				ApiStack.popApi();
		}
	}

	// ------------------------------------------------------------------ transactions

	/**
	 * One open transaction of a thread.
	 */
	class Tran {
		final Connection con;
		final SrvSmartTran tran;
		final List<ISrvSmartTranFactory.ITranExtender> outers;
		final List<ITimedLock2.ITimedLockCB> writeLockCBs = new ArrayList<ITimedLock2.ITimedLockCB>();
		final List<Object> lockedObjects = new ArrayList<Object>();
		int writeLocks;
		boolean committed;

		Tran(Connection con, SrvSmartTran tran, List<ISrvSmartTranFactory.ITranExtender> outers) {
			this.con = con;
			this.tran = tran;
			this.outers = outers;
		}

		/**
		 * Releases the locks the transaction holds (its end).
		 */
		void releaseLocks() {
			for (int i = lockedObjects.size() - 1; i >= 0; i--)
				unlockObject(lockedObjects.get(i));
			lockedObjects.clear();
			List<ITimedLock2.ITimedLockCB> cbs = new ArrayList<ITimedLock2.ITimedLockCB>(writeLockCBs);
			writeLockCBs.clear();
			for (; writeLocks > 0; writeLocks--)
				m_writeLock.unlock();
			for (ITimedLock2.ITimedLockCB cb : cbs)
				cb.unlocked();
		}
	}

	/**
	 * Releases the transaction lock of the object; the lock is dropped when nobody holds or waits
	 * for it.
	 */
	void unlockObject(Object o) {
		synchronized (m_objectLocks) {
			ReentrantLock l = m_objectLocks.get(o);
			l.unlock();
			if (!l.isLocked() && !l.hasQueuedThreads())
				m_objectLocks.remove(o);
		}
	}

	/**
	 * The transactions of the threads. push takes a pooled connection and pushes a layer with the
	 * Connection, the ISrvSmartTran and its locks, between the outer and the inner extenders. commit
	 * commits the top transaction and ends its locks. pop rolls back what is not committed and
	 * returns the connection.
	 */
	class TranFactory implements ISrvSmartTranFactory {
		private final ThreadLocal<Stack<Tran>> m_trans = new ThreadLocal<Stack<Tran>>() {
			@Override
			protected Stack<Tran> initialValue() {
				return new Stack<Tran>();
			}
		};

		int depth() {
			return m_trans.get().size();
		}

		@Override
		public void push() {
			List<ISrvSmartTranFactory.ITranExtender> outers = getExtenders(true);
			int outersPushed = 0;
			Connection con = null;
			boolean layerPushed = false;
			try {
				for (ISrvSmartTranFactory.ITranExtender ext : outers) {
					ext.push();
					outersPushed++;
				}
				con = SrvApiAlgs.getPooledConnection(m_coreApi);
				SrvSmartTran st = new SrvSmartTran(con, m_prepSqlCache);
				final Tran tran = new Tran(con, st, outers);
				Api api = new Api();
				api.setIntfImplementor(Connection.class, con);
				api.setIntfImplementor(ISrvSmartTran.class, st);
				api.setIntfImplementor(ITransactionWriteLock2.class, new ITransactionWriteLock2() {
					@Override
					public void lock(ITimedLockCB cb) {
						m_writeLock.lock();
						tran.writeLocks++;
						if (null != cb)
							tran.writeLockCBs.add(cb);
					}
				});
				api.setIntfImplementor(ISrvSmartTranExtenders.ILocker.class, new ISrvSmartTranExtenders.ILocker() {
					@Override
					public void lock(ILockableObject o) {
						while (true) {
							ReentrantLock l;
							synchronized (m_objectLocks) {
								l = m_objectLocks.get(o);
								if (null == l) {
									l = new ReentrantLock();
									m_objectLocks.put(o, l);
								}
							}
							if (l.isHeldByCurrentThread())
								return;
							l.lock();
							synchronized (m_objectLocks) {
								// the lock may have been dropped while this thread waited for it
								if (m_objectLocks.get(o) == l) {
									tran.lockedObjects.add(o);
									return;
								}
							}
							l.unlock();
						}
					}
				});
				ApiStack.pushApi(api);
				layerPushed = true;
				List<ISrvSmartTranFactory.ITranExtender> inners = getExtenders(false);
				List<ISrvSmartTranFactory.ITranExtender> pushed = new ArrayList<ISrvSmartTranFactory.ITranExtender>();
				try {
					for (ISrvSmartTranFactory.ITranExtender ext : inners) {
						ext.push();
						pushed.add(ext);
					}
				} catch (RuntimeException e) {
					try {
						for (int i = pushed.size() - 1; i >= 0; i--)
							pushed.get(i).pop(false);
					} finally {
						pushed.clear();
						st.rollbackAll();
					}
					throw e;
				} finally {
					st.setInners(pushed);
				}
				m_trans.get().push(tran);
			} catch (RuntimeException e) {
				if (layerPushed)
					ApiStack.popApi();
				if (null != con)
					SrvApiAlgs.returnPooledConnection(m_coreApi, con);
				for (int i = outersPushed - 1; i >= 0; i--)
					outers.get(i).pop(false);
				throw e;
			}
		}

		List<ISrvSmartTranFactory.ITranExtender> getExtenders(boolean outer) {
			if (outer) {
				PKEPTranOuters ep = getExtensionPoint(PKEPTranOuters.class);
				return null == ep ? new ArrayList<ISrvSmartTranFactory.ITranExtender>() : ep.getExtenders();
			}
			PKEPTranInners ep = getExtensionPoint(PKEPTranInners.class);
			return null == ep ? new ArrayList<ISrvSmartTranFactory.ITranExtender>() : ep.getExtenders();
		}

		Tran top() {
			Stack<Tran> st = m_trans.get();
			if (st.isEmpty())
				throw new ServerException("No transaction");
			return st.peek();
		}

		@Override
		public void commit() {
			Tran t = top();
			try {
				t.tran.commit();
				t.committed = !t.tran.isDoNotCommit();
			} finally {
				t.releaseLocks();
			}
		}

		@Override
		public void pop() {
			Tran t = m_trans.get().pop();
			try {
				try {
					t.tran.rollbackAll();
				} finally {
					t.releaseLocks();
				}
			} finally {
				try {
					ApiStack.popApi();
					SrvApiAlgs.returnPooledConnection(m_coreApi, t.con);
				} finally {
					for (int i = t.outers.size() - 1; i >= 0; i--)
						t.outers.get(i).pop(t.committed);
				}
			}
		}
	}

	// ------------------------------------------------------------------ message bus

	/**
	 * Delivers each message to the subscribed methods marked with MessageHandler whose parameter
	 * accepts it, in the publishing thread.
	 */
	static class MessageBus implements IMessageBus {
		private final List<Object[]> m_handlers = new CopyOnWriteArrayList<Object[]>();

		void clear() {
			m_handlers.clear();
		}

		void subscribe(Object o) {
			for (Method m : o.getClass().getMethods())
				if (null != m.getAnnotation(MessageHandler.class) && 1 == m.getParameterTypes().length)
					m_handlers.add(new Object[] { o, m });
		}

		@Override
		public void publish(Object msg) {
			for (Object[] h : m_handlers) {
				Method m = (Method) h[1];
				if (!m.getParameterTypes()[0].isInstance(msg))
					continue;
				try {
					m.invoke(h[0], msg);
				} catch (InvocationTargetException e) {
					ApiAlgs.rethrowException(e.getCause());
				} catch (IllegalAccessException e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ DB queues

	static Connection currentConnection() {
		return ApiStack.getInterface(Connection.class);
	}

	/**
	 * The queues kept in TDbQueue; items are serialized, and written in the current transaction under
	 * its write lock.
	 */
	class DbQueueFactory implements IDbQueueFactory {
		@Override
		public IDbQueue getDbQueue(long queueId) {
			return new DbQueue(queueId);
		}
	}

	class DbQueue implements IDbQueue {
		final long m_queueId;

		DbQueue(long queueId) {
			m_queueId = queueId;
		}

		String table() {
			return getTableDbName(TDbQueue.class.getName());
		}

		/**
		 * Queue changes take the transaction write lock (as file modifications do, flat cache lock
		 * first), so transactions changing the queues run one at a time and never deadlock in the
		 * shared table.
		 */
		void lockForWrite() {
			IFileApi.IGeneral gen = ApiStack.queryInterface(IFileApi.IGeneral.class);
			if (null != gen)
				gen.applyTransactionWriteLock();
			else
				ApiStack.getInterface(ITransactionWriteLock2.class).lock(null);
		}

		@Override
		public void put(Serializable item) {
			lockForWrite();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(item);
				oos.close();
				PreparedStatement ps = currentConnection().prepareStatement("INSERT INTO " + table()
						+ " (ITEM_ID, QUEUE_ID, ITEM_DATA) VALUES (?, ?, ?)");
				try {
					ps.setLong(1, m_miscIdGenerator.getKey());
					ps.setLong(2, m_queueId);
					ps.setBytes(3, bos.toByteArray());
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
		}

		/**
		 * Id and data of the item at the index, null when there is none.
		 */
		Object[] row(int idx) throws SQLException {
			String table = table();
			// Derby tends to scan the whole table, which locks the rows of the other queues too
			String hint = UpgradeRunner.DbType.DERBY == m_coreApi.getIntfImplementor(IDatabaseInfo.class).getDbType()
					? " --DERBY-PROPERTIES index=" + m_upgradeRunner.constraintDbName(table, "idx_queue") + "\n" : "";
			PreparedStatement ps = currentConnection().prepareStatement("SELECT ITEM_ID, ITEM_DATA FROM " + table + hint
					+ " WHERE QUEUE_ID = ? ORDER BY ITEM_ID");
			try {
				ps.setMaxRows(idx + 1);
				ps.setLong(1, m_queueId);
				ResultSet rs = ps.executeQuery();
				for (int i = 0; rs.next(); i++)
					if (i == idx)
						return new Object[] { rs.getLong(1), rs.getBytes(2) };
				return null;
			} finally {
				ps.close();
			}
		}

		@Override
		public Object peek(int idx) {
			try {
				Object[] row = row(idx);
				if (null == row)
					return null;
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream((byte[]) row[1])) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						if (null != cl)
							try {
								return Class.forName(desc.getName(), false, cl);
							} catch (ClassNotFoundException e) {
								// the default loader below
							}
						return super.resolveClass(desc);
					}
				};
				try {
					return ois.readObject();
				} finally {
					ois.close();
				}
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
				return null;
			}
		}

		@Override
		public void remove(int idx) {
			lockForWrite();
			try {
				Object[] row = row(idx);
				if (null == row)
					return;
				PreparedStatement ps = currentConnection().prepareStatement("DELETE FROM " + table() + " WHERE ITEM_ID = ?");
				try {
					ps.setLong(1, (Long) row[0]);
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				ApiAlgs.rethrowException(e);
			}
		}

		/**
		 * Empties the queue on a connection of its own, committed at once, so the caller's
		 * transaction keeps no locks on the queue.
		 */
		@Override
		public void clean() {
			try {
				Connection con = SrvApiAlgs.getPooledConnection(m_coreApi);
				try {
					PreparedStatement ps = con.prepareStatement("DELETE FROM " + table() + " WHERE QUEUE_ID = ?");
					try {
						ps.setLong(1, m_queueId);
						ps.executeUpdate();
					} finally {
						ps.close();
					}
					con.commit();
				} finally {
					SrvApiAlgs.returnPooledConnection(m_coreApi, con);
				}
			} catch (SQLException e) {
				ApiAlgs.rethrowException(e);
			}
		}
	}

	// ------------------------------------------------------------------ named ids

	/**
	 * Name to id dictionary in TNamedDbId. A name is looked up in the caller's transaction; a new one
	 * is added on a connection of its own and committed at once, so an id once given stays valid
	 * whatever the caller's transaction does.
	 */
	class NamedDbId implements INamedDbId {
		private final Map<String, Long> m_ids = new ConcurrentHashMap<String, Long>();
		private final Map<Long, String> m_names = new ConcurrentHashMap<Long, String>();

		String table() {
			return getTableDbName(TNamedDbId.class.getName());
		}

		/**
		 * Forgets the names read so far (the database may be restored meanwhile).
		 */
		void clear() {
			m_ids.clear();
			m_names.clear();
		}

		@Override
		public synchronized long createId(String name) {
			Long id = m_ids.get(name);
			if (null != id)
				return id;
			try {
				Connection cur = ApiStack.queryInterface(Connection.class);
				if (null != cur)
					id = selectId(cur, name);
				if (null == id) {
					Connection con = SrvApiAlgs.getPooledConnection(m_coreApi);
					try {
						id = selectId(con, name);
						if (null == id) {
							id = m_miscIdGenerator.getKey();
							PreparedStatement ps = con.prepareStatement("INSERT INTO " + table() + " (NAME_ID, ID_NAME) VALUES (?, ?)");
							try {
								ps.setLong(1, id);
								ps.setString(2, name);
								ps.executeUpdate();
							} finally {
								ps.close();
							}
						}
						con.commit();
					} finally {
						SrvApiAlgs.returnPooledConnection(m_coreApi, con);
					}
				}
			} catch (SQLException e) {
				ApiAlgs.rethrowException(e);
			}
			m_ids.put(name, id);
			m_names.put(id, name);
			return id;
		}

		Long selectId(Connection con, String name) throws SQLException {
			PreparedStatement ps = con.prepareStatement("SELECT NAME_ID FROM " + table() + " WHERE ID_NAME = ?");
			try {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getLong(1) : null;
			} finally {
				ps.close();
			}
		}

		/**
		 * The name of the id; null when the id is unknown.
		 */
		@Override
		public String getName(Long id) {
			if (null == id)
				return null;
			String name = m_names.get(id);
			if (null != name)
				return name;
			try {
				PreparedStatement ps = currentConnection().prepareStatement("SELECT ID_NAME FROM " + table() + " WHERE NAME_ID = ?");
				try {
					ps.setLong(1, id);
					ResultSet rs = ps.executeQuery();
					if (rs.next())
						name = rs.getString(1);
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				ApiAlgs.rethrowException(e);
			}
			if (null != name) {
				m_names.put(id, name);
				m_ids.put(name, id);
			}
			return name;
		}
	}
}

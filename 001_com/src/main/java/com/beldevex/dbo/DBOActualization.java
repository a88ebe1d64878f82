package com.beldevex.dbo;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Actualization of the database objects of PKEPDBObjects: every extension and the objects it
 * synthesizes, ordered by dependencies, grouped by actualizer (schema actualizers first), each
 * group actualized in its actualizer's mode. PKEPDBObjects is on the ApiStack meanwhile.
 */
public class DBOActualization {
	private final IBasicServer m_server;
	private final PKEPDBObjects m_dbos;

	public DBOActualization(IBasicServer server) {
		m_server = server;
		m_dbos = server.getExtensionPoint(PKEPDBObjects.class);
	}

	/**
	 * All objects in dependency order: first the extensions, then the objects they synthesize,
	 * then those synthesized by these, and so on; each level ordered by dependencies.
	 */
	public List<IDBObject> collect() {
		ApiStack.pushInterface(PKEPDBObjects.class, m_dbos);
		try {
			Map<Object, IDBObject> all = new LinkedHashMap<Object, IDBObject>();
			List<IDBObject> level = new ArrayList<IDBObject>();
			for (IPKExtension ext : new ArrayList<IPKExtension>(m_dbos.getExtensions().values())) {
				IDBObject o = (IDBObject) ext.getInstance();
				if (!all.containsKey(o.getKey())) {
					all.put(o.getKey(), o);
					level.add(o);
				}
			}
			List<IDBObject> res = new ArrayList<IDBObject>();
			Set<Object> done = new HashSet<Object>();
			while (!level.isEmpty()) {
				Set<Object> visiting = new HashSet<Object>();
				for (IDBObject o : level)
					visit(o, all, res, done, visiting);
				List<IDBObject> next = new ArrayList<IDBObject>();
				for (IDBObject o : level) {
					IDBObject[] synth = o.synthDBObjects();
					if (null != synth)
						for (IDBObject s : synth)
							if (!all.containsKey(s.getKey())) {
								all.put(s.getKey(), s);
								next.add(s);
							}
				}
				level = next;
			}
			return res;
		} finally {
			ApiStack.popInterface(1);
		}
	}

	private static void visit(IDBObject o, Map<Object, IDBObject> all, List<IDBObject> res, Set<Object> done,
			Set<Object> visiting) {
		Object key = o.getKey();
		if (done.contains(key))
			return;
		if (!visiting.add(key))
			throw new TableDef.EReferenceError("Cyclic dependency of database object " + key);
		IDBObject[] deps = o.getDependiencies();
		if (null != deps)
			for (IDBObject d : deps) {
				IDBObject known = all.get(d.getKey());
				visit(null == known ? d : known, all, res, done, visiting);
			}
		visiting.remove(key);
		done.add(key);
		res.add(all.containsKey(key) ? all.get(key) : o);
	}

	/**
	 * Registers the tables among the objects, and DBOVersion, with the runner, so their names are
	 * known even when nothing is to be actualized.
	 */
	public void registerTables(UpgradeRunner runner, List<IDBObject> dbos) {
		if (null == runner.getTableDef(DBOVersion.class.getName()))
			runner.register(new DBOVersion());
		for (IDBObject o : dbos)
			if (o instanceof TableDef)
				runner.register((TableDef) o);
	}

	/**
	 * Actualizes the objects: schema actualizers first, then the others in the order of their
	 * first object. Running-mode groups are committed.
	 */
	public void actualize(List<IDBObject> dbos) {
		PKEPDBOActualizers aep = m_server.getExtensionPoint(PKEPDBOActualizers.class);
		Map<Class, List<IDBObject>> groups = new LinkedHashMap<Class, List<IDBObject>>();
		Map<Class, DBOActualizer> actualizers = new LinkedHashMap<Class, DBOActualizer>();
		for (IDBObject o : dbos) {
			Class c = o.getActualizerClass();
			List<IDBObject> l = groups.get(c);
			if (null == l) {
				l = new ArrayList<IDBObject>();
				groups.put(c, l);
				IPKExtension ext = aep.getExtension(c);
				if (null == ext)
					throw new TableDef.EReferenceError("No actualizer " + c.getName() + " for " + o.getKey());
				actualizers.put(c, (DBOActualizer) ext.getInstance());
			}
			l.add(o);
		}
		List<Class> order = new ArrayList<Class>();
		for (Map.Entry<Class, DBOActualizer> e : actualizers.entrySet())
			if (e.getValue().isStructural())
				order.add(e.getKey());
		for (Class c : actualizers.keySet())
			if (!order.contains(c))
				order.add(c);
		for (Class c : order) {
			DBOActualizer a = actualizers.get(c);
			m_server.enterMode(a.getMode());
			try {
				ApiStack.pushInterface(PKEPDBObjects.class, m_dbos);
				try {
					a.actualize(groups.get(c));
					if (IBasicServer.Mode.Running == a.getMode())
						ISrvSmartTranFactory.Helper.commit();
				} finally {
					ApiStack.popInterface(1);
				}
			} finally {
				m_server.leaveMode();
			}
		}
	}
}

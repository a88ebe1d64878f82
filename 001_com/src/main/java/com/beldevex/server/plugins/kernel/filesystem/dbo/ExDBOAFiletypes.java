/*
 * Applies versioned file-definition objects to the server's file tree by replaying each object's
 * list of commands. actualize is the entry point: startFTOperations switches to the system user,
 * loads the applied-version map and pre-loads an id cache, then for each object it replays the
 * commands already applied and runs the new ones. Commands call back into createFile, getIdByKey,
 * updateFile and dropFile, which rely on the cache and user context that startFTOperations sets
 * up. endFTOperations restores the user and drops the cache, so those callbacks are only valid
 * between the two calls.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.dbo.DBOActualizer;
import com.beldevex.dbo.DBOVersion;
import com.beldevex.dbo.IDBObject;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.extensions.IPKRootExtensionPoint;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.ep.ft.PKEPFiletypes;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeHeadersFactory;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFileModification;
import com.beldevex.server.srvapi.filesystem.IFileModificationFactory;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Executor of DBOAFiletypes
 *
 */
public class ExDBOAFiletypes extends DBOActualizer {
	/**
	 * Object key to number of commands already applied, as loaded from the version table in
	 * startFTOperations.
	 */
	private Map<String, Integer> m_versions;


	/**
	 * Cache of file ids by parent, filetype and key, filled for the reserved filetypes at start
	 * and set to null again at end.
	 */
	private Map<IdKey, Long>  m_ids;

	/**
	 * Composite lookup key for m_ids; equals and hashCode both use all three fields, so equal keys
	 * hash alike.
	 */
	static class IdKey {
		long m_parentId;
		long m_typeId;
		String m_key;
		public IdKey(long parentId, long typeId, String key) {
			m_parentId = parentId;
			m_typeId = typeId;
			m_key = key;
		}
		@Override
		public boolean equals(Object obj) {
			IdKey other = (IdKey) obj;
			return m_parentId == other.m_parentId && m_typeId==other.m_typeId
					&& m_key.equals(other.m_key);
		}
		@Override
		public int hashCode() {
			// Sums the three hashes, so keys that swap parent and type ids land in the same bucket
			// but are still told apart by equals.
			return (Long.valueOf(m_parentId)).hashCode()
			+ (Long.valueOf(m_typeId)).hashCode()
			+ m_key.hashCode();
		}
	}

	/**
	 * Filetypes whose ids are fixed reserved keys; any other class has its id or flags resolved
	 * through Helper.
	 */
	private static Map<Class, Long> TYPE_IDS = new HashMap<Class, Long>();
	
	static {
		TYPE_IDS.put(FTFiletype.class, SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());
		TYPE_IDS.put(FTFiletype.FTTableDef.class, SrvApiConsts.ReservedKeys.FILETYPE_TABLEDEF.getKey());
		TYPE_IDS.put(FTFiletype.FTTableDef.FTFieldDef.class, SrvApiConsts.ReservedKeys.FILETYPE_FIELDDEF.getKey());
		TYPE_IDS.put(FTFiletype.FTTrigger.class, SrvApiConsts.ReservedKeys.FILETYPE_TRIGGER.getKey());
		TYPE_IDS.put(FTRoot.class, SrvApiConsts.ReservedKeys.FILETYPE_ROOT.getKey());
	}
	public ExDBOAFiletypes() {
		super(false, IBasicServer.Mode.Running);
	}

	/**
	 * For each object the first actualVersion commands only re-establish ids (actualize) and the
	 * rest are executed (run). For example, with 3 recorded and 5 commands, commands 0 to 2 are
	 * replayed, 3 and 4 run, and the version becomes 5.
	 */
	synchronized public void actualize(List<IDBObject> dboList) {
		try {
			startFTOperations();
			IPKRootExtensionPoint rootEP = ApiStack.getInterface(IBasicServer.class);
			IPKExtensionPoint epFts = rootEP.getExtensionPoint(PKEPFiletypes.class);
			DBOVersion.DBVersionBL blVer = (DBOVersion.DBVersionBL) SrvApiAlgs.getIServerTran().instantiateBL(DBOVersion.DBVersionBL.class);
			for(IDBObject dbo:dboList){
				Integer actualVersion = m_versions.get(dbo.getKey());
				boolean bExists;
				// An object with no recorded version starts at 0, so all its commands run and the
				// version row is inserted rather than updated.
				if(!(bExists=(null!=actualVersion)))actualVersion = 0;
				int idxCmd = 0;
				List<IFileCommand> commands;
				if(dbo instanceof DBOFile)
					commands = ((DBOFile)dbo).getCommands();
				else if(dbo instanceof DBO_ACL)
					commands = ((DBO_ACL)dbo).commands();
				else {
					// Only DBOFile and DBO_ACL objects carry commands; any other type fails this
					// assertion.
					ApiAlgs.assertTrue(false, dbo.getClass().getName());
					commands = null;
				}
				Iterator<IFileCommand> iterCmd = commands.iterator();
				// A recorded version larger than the command count fails the assertion once the
				// iterator runs out.
				for(;idxCmd<actualVersion;idxCmd++) {
					ApiAlgs.assertTrue(iterCmd.hasNext(), ""+dbo.toString()+"."+actualVersion);
					IFileCommand cmd = iterCmd.next();
					cmd.actualize(this);
				}
				while (iterCmd.hasNext()) {
					IFileCommand cmd = iterCmd.next();
					cmd.run(this);
				}
				// The version row is written only when new commands were run, with bExists
				// choosing insert or update.
				if(commands.size()!=actualVersion)
					blVer.update(bExists, (String)dbo.getKey(), commands.size());

				// A filetype definition is registered under its name and its cached IFiletype
				// entry under the ground node is evicted so the new definition is read next time.
				if(dbo instanceof DBOFiletype) {
					DBOFiletype dboFt = (DBOFiletype) dbo;
					Filetype ft = dboFt.getFiletype();
					epFts.putExtension(ft.getName(), ft);
					SrvApiAlgs.getITreeCache().getNode(SrvApiConsts.ReservedKeys.GROUND.getKey())
					.removeCacheItem(IFiletype.class,ft.getId());
				}
				// Headers are unloaded after every object so a later object sees filetypes defined
				// by an earlier one.
				PrepareRoot.unloadFiletypeHeaders();
			}
			PrepareRoot.reloadFiletypes();
		} finally {
			endFTOperations();
		}
	}

	/**
	 * Selects the collection's parent id, the key row's id and the key for every key row in
	 * collections of one filetype; the only parameter is the type id.
	 */
	public static class PQGetIdKey extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(TCollection.class, "C").addCol(TCollection.parent_id))
				.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFileKey.parent_id.getName(),
						new SrvTable(TFileKey.class, "FK").addCol(TFileKey.id).addCol(TFileKey.key))
				.where(new WhereClause().andCompare("C", TCollection.type_id.getName(), "="));
		}
		static public void exec(long typeId, Map<IdKey, Long> res) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps =sc.prepareStatement(PQGetIdKey.class);
				ps.setLong(1, typeId);
				ResSet rs = ps.executeQuery();
				while(rs.next()){
					long parentId = rs.getLong(1);
					long id = rs.getLong(2);
					String key = rs.getString(3);
					// A later row with the same parent, type and key overwrites the earlier id.
					res.put(new IdKey(parentId, typeId, key), id);
				}
			} finally {
				sc.close();
			}
		}
	}

	/**
	 * Finds the key id of an active file with a given key in the collection of one parent and
	 * filetype; parameters are parent id, type id and key in that order.
	 */
	public static class PQGetIdByKey extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(TCollection.class, "C"))
				.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(), new FTFile.ActiveFiles("F"))
				.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFileKey.parent_id.getName(),
						new SrvTable(TFileKey.class, "FK").addCol(TFileKey.id))
				.where(new WhereClause()
					.andCompare("C", TCollection.parent_id.getName(), "=")
					.andCompare("C", TCollection.type_id.getName(), "=")
					.andCompare("FK", TFileKey.key.getName(), "=")
				);
		}
		/**
		 * Returns the first matching id, or null when no active file has that key.
		 */
		public static Long exec(long parentId, long typeId, String key) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps =sc.prepareStatement(PQGetIdByKey.class);
				ps.setLong(1, parentId);
				ps.setLong(2, typeId);
				ps.setObject(3, key);
				ResSet rs = ps.executeQuery();
				return rs.next()?Long.valueOf(rs.getLong(1)):null;
			} finally {
				sc.close();
			}
		}
	}
	/**
	 * Must run before any command callback: it makes the system user current and fills m_versions
	 * and m_ids.
	 */
	public void startFTOperations() {
		ICurrentUser.Helper.pushSystem();

		DBOVersion.DBVersionBL bl = (DBOVersion.DBVersionBL) SrvApiAlgs.getIServerTran().instantiateBL(DBOVersion.DBVersionBL.class);
		m_versions = bl.getMap();

		// One query per reserved filetype, all collected into a fresh map.
		m_ids = new HashMap<IdKey, Long>();
		for (Map.Entry<Class, Long> typeId : TYPE_IDS.entrySet()) {
			PQGetIdKey.exec(typeId.getValue(), m_ids);
		}
	}

	/**
	 * Pops the user pushed in startFTOperations and releases the id cache.
	 */
	public void endFTOperations() {
		
		ICurrentUser.Helper.popUser();
		m_ids = null;
	}

	/**
	 * Returns the id of a matching existing file, or writes a new one directly through the file
	 * data layer with system ownership and the current time.
	 */
	public long createFile(long parentId, Class fileType, Map<String, Object> values) {
		Long res = getFileId(ApiStack.<IFileApi.IGeneral> getInterface(IFileApi.IGeneral.class), parentId, fileType, values);
		if(null == res) {
			ApiAlgs.getLog(this).info("ft: "+fileType.getSimpleName()+", vals: "+values.toString());
			IFileModification mod = ApiStack.<IFileModificationFactory> getInterface(IFileModificationFactory.class).create();
			IFileDataFactory fdf = ApiStack.<IFileDataFactory> getInterface(IFileDataFactory.class);
			long ftId = getFiletypeId(fileType);
			ICollectionData cd = fdf.getPersistentCollectionData(parentId, ftId);
			IFileData fd = fdf.getNew(mod, cd, values.get(TFile.id.getName()), null);
			long time = ApiAlgs.getITime().currentTimeMillis();
			// Defaults are set before the loop below, so any of these fields present in values is
			// overwritten by it.
			fd.setFieldData(TFile.is_active, 1); 
			fd.setFieldData(TFile.creator, SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			fd.setFieldData(TFile.owner, SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			fd.setFieldData(TFile.modifier, SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			fd.setFieldData(TFile.created, time);
			fd.setFieldData(TFile.modified, time);
			fd.setFieldData(TFile.secret_level, FTFile.f_secret_level.getDefaultValue());
			fd.setFieldData(TFile.ordno, FTFile.f_ordno.getDefaultValue());
			String key = (String)values.get(TFileKey.key.getName());
			if(null != key)
				fd.setFieldData(TFileKey.key_upper, key.toUpperCase());
	
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				fd.setFieldData(entry.getKey(), entry.getValue());
			}
			res = fd.getId();
			// The parent collection's size grows by one and it is flushed before the new file
			// itself.
			cd.changeSize(1);
			cd.setModifier(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			cd.setModified(time);
			cd.flush();
			fd.flush();
		}
		return res;
	}

	/**
	 * Same lookup as createFile, but a missing file is created through the general file API
	 * instead of low-level file data.
	 */
	public long createFileInRunningMode(long parentId, Class fileType, Map<String, Object> values) {
		Long res = getFileId(ApiStack.<IFileApi.IGeneral> getInterface(IFileApi.IGeneral.class), parentId, fileType, values);
		if (null == res) {
			IFileApi.IGeneral gen = ApiStack.<IFileApi.IGeneral> getInterface(IFileApi.IGeneral.class);
			res = gen.createFileFromMaps(parentId, fileType, values, null);
		}
		return res;
	}

	/**
	 * Changes are applied only while the system is still the last modifier, so files edited by a
	 * user keep their edits.
	 */
	public void updateFileInRunning(long id, Map<String, Object> namesValues) {
		IFileApi.IGeneral gen = ApiStack.<IFileApi.IGeneral> getInterface(IFileApi.IGeneral.class);
		Long modifier = (Long)gen.getFileFields(id, FTFile.f_modifier)[0];
		if (!TFUtils.equals(SrvApiConsts.ReservedKeys.SYSTEM.getKey(), modifier)) {	
			ApiAlgs.getLog(this).info("File updating skipped for id: "+id+", values: "+namesValues);
			return;
		}
		ApiAlgs.getLog(this).info("File updating, id: "+id+", values: "+namesValues);
		gen.updateFile(id, namesValues);
	}


	/**
	 * Reserved classes resolve from TYPE_IDS without a lookup; others go through Helper.
	 */
	private long getFiletypeId(Class fileType) {
		Long res = TYPE_IDS.get(fileType);
		if(null==res)
			res = Helper.getFiletype(fileType).getId();
		return res;
	}

	/**
	 * Returns null when the filetype has no flags row or no existing file matches. An explicit id
	 * in values is returned only if the file's parent info can be found.
	 */
	static public Long getFileId(IFileApi.IGeneral gen, long parentId, Class fileType, Map<String, Object> values) {
		Long ftFlags = getFiletypeFlags(fileType);
		if (null == ftFlags)
			return null;
		Long reqId = (Long) values.get(FTFile.f_id.getName());
		if (null != reqId) {
			return null == ApiStack.<IFileApi.IGeneral> getInterface(IFileApi.IGeneral.class).queryParentsInfo(reqId) ? null : reqId;
		}
		// with neither flag 4 nor flag 8 the file is looked up by its field values
		if (0 == (ftFlags & 4L)
			&& 0 == (ftFlags & 8L)) {
			IFileApi.IGeneral g = gen;
			CollectionViewRequest req = new CollectionViewRequest();
			req.setParentId(parentId);
			req.setTarget(fileType.getName());
			req.getColumns().add(TFile.id.getName());
			req.setWhere(values);
			List<Object> vals = g.view(req).values();
			return (vals.isEmpty()) ? null : (Long) vals.get(0);
		} else {
			// With flag 4 or 8 set, the file is found by its key within the parent collection.
			Long typeId = TYPE_IDS.get(fileType);
			if (null == typeId)
				typeId = Helper.getFiletypeId(fileType);
			return PQGetIdByKey.exec(parentId, typeId, (String) values.get(TFileKey.key.getName()));
		}
	}
	/**
	 * Reads the flags column of one filetype row by id.
	 */
	public static class PQGetFiletypeFlags extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QSelect()
			.joinLast(new SrvTable(TFiletype.class).addCol(TFiletype.flags))
			.where(new WhereClause().andCompare("", TFiletype.id.getName(), "="));
		}
		static Long exec(long id) {
			StmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps =sc.prepareStatement(PQGetFiletypeFlags.class);
				ps.setLong(1, id);
				ResSet rs = ps.executeQuery();
				return rs.next()?Long.valueOf(rs.getLong(1)):null;
			} finally {
				sc.close();
			}

		}
	}
	/**
	 * Reserved types read flags from the table by their fixed id; other types take flags from the
	 * filetype object.
	 */
	static private Long getFiletypeFlags(Class fileType) {
		Long typeId = TYPE_IDS.get(fileType);
		if (null == typeId)
			return Helper.getFiletype(fileType).getFlags();
		else
			return PQGetFiletypeFlags.exec(typeId);
	}

	/**
	 * Resolves a file id by parent, type and key during replay, checking the cache first and the
	 * database second. A miss in both fails the assertion.
	 */
	public long getIdByKey(long parentId, Class ft, String key) {
		Long typeId = TYPE_IDS.get(ft);
		if (null == typeId)
			typeId = Helper.getFiletypeId(ft);
		ApiAlgs.assertNotNull(typeId, ft.getName());
		// m_ids is only set between startFTOperations and endFTOperations.
		Long res = m_ids.get(new IdKey(parentId, typeId, key));
		if (null == res) {
			res = PQGetIdByKey.exec(parentId, typeId, key);
			ApiAlgs.assertNotNull(res, key);
		}
		return res;
	}

	/**
	 * Runs as the system user and, like updateFileInRunning, skips files whose last modifier is
	 * not the system.
	 */
	public void updateFile(long id, Map<String, Object> fields) {
		ICurrentUser.Helper.pushSystem();
		try {
			ApiAlgs.getLog(this).info("File updating, id: "+id+", values: "+fields);
			IFileData fd = getFileData(id);
			if( !Long.valueOf(SrvApiConsts.ReservedKeys.SYSTEM.getKey()).equals(fd.getFieldData(TFile.modifier)) ) return;
			
			for (Map.Entry<String, Object> entry : fields.entrySet()) {
				fd.setFieldData(entry.getKey(), entry.getValue());
			}
			fd.flush();
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	/**
	 * Loads an existing file's data through its parent file and collection type.
	 */
	private IFileData getFileData(long id) {
		IFileModification mod = ApiStack.<IFileModificationFactory> getInterface(IFileModificationFactory.class).create();
		IFileDataFactory fdf = ApiStack.<IFileDataFactory> getInterface(IFileDataFactory.class);
		IFileApi.ParentsInfo info = Helper.getFCItem(id, IFileApi.ParentsInfo.class);
		ICollectionData col = fdf.getCollectionData(info.getParentFileId(), info.getCollectionType());
		return fdf.getExisting(mod, col, id, null);
	}

	/**
	 * Deactivation rather than deletion: is_active goes to 0 and the collection size drops by one.
	 */
	public void dropFile(long id) {
		IFileModification mod = ApiStack.<IFileModificationFactory> getInterface(IFileModificationFactory.class).create();
		IFileDataFactory fdf = ApiStack.<IFileDataFactory> getInterface(IFileDataFactory.class);
		IFileApi.ParentsInfo info = Helper.getFCItem(id, IFileApi.ParentsInfo.class);
		ICollectionData col = fdf.getCollectionData(info.getParentFileId(), info.getCollectionType());
		IFileData fd = fdf.getExisting(mod, col, id, null);
		fd.setFieldData(TFile.is_active, 0);
		fd.flush();
		col.changeSize(-1);
		col.flush();
	}


	/**
	 * Carries a filetype in a VObject by its name alone.
	 */
	static public class VOFt implements VObject.IVOSerializable{
		IFiletype m_ft;
		public void fromVObject(VObject vObj) {
			// The rebuilt filetype gets header id 0, since only the name is transferred.
			m_ft = new Filetype(new FiletypeHeadersFactory.FiletypeHeaders.FileTypeHeader(0L, (String) vObj.getProp("name")));
		}
		public VObject toVObject() {
			VObject res = new VObject(getClass());
			res.setProp("name", m_ft.getName());
			return res;
		}
	}
}

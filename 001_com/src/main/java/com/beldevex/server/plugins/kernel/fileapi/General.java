/*
 * Implements the general file API on top of the flat cache and the kernel's request handlers.
 * Single table reads come from cached table rows and parents info; field reads and searches become
 * a CollectionViewRequest run through view(SessionRequest); creates and updates become a
 * ModificationRequest with one operation run through modification. Both handler paths push the
 * request on ApiStack as the current BasicRequest for the length of the call. Several methods
 * fetch IGeneral or IMeta from ApiStack instead of using this object, so a registered implementor
 * serves those calls. Creating a file first takes the transaction write lock.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.BasicRequest;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITimedLock2;
import com.beldevex.server.srvapi.ITransactionWriteLock2;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IParentsIteratorBuilder;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class General implements IFileApi.IGeneral {

	/**
	 * Runs as the system user and asks the registered IGeneral, not necessarily this object, for
	 * the ids of files whose key column equals the fKey result. Example: ("folder","root") filters
	 * on the fully qualified root key within the folder filetype; with no match it throws
	 * EFileNotFound, otherwise the first id is returned.
	 */
	public Long getIdByKey(String fileTypeKey, String akey) {
		
		Long res;
		
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			
			String key = FAHelper.fKey(fileTypeKey, akey);
			
			CollectionViewRequest cvr = new CollectionViewRequest();
			cvr.setParentId(null);
			cvr.setTarget(FAHelper.ftKey(fileTypeKey));
			cvr.getColumns().add(TFile.id.getName());
			cvr.getWhere().put(TFileKey.key.getName(), key);
			
			LongListResponse lrr = gen.view(cvr);
			
			if( 0 == lrr.values().size() )
				throw new EFiles.EFileNotFound(fileTypeKey+":"+key);
			res = (Long) lrr.values().get(0);
		}
		finally { ICurrentUser.Helper.popUser(); }
		
		return res;
	}

	/**
	 * A null id gives null instead of an exception; a missing row still throws through
	 * getTableFields.
	 */
	public Object getTableField(Long id, String table, String field) {
		if( null == id )
			return null;
		return getTableFields(id, table, field)[0];
	}

	/**
	 * Reads from the flat cache node's row for the table, returning values in the order of fields,
	 * or null when the cached item carries no row.
	 */
	public Object[] queryTableFields(Long id, String table, String... fields) {
		Object[] values = new Object[fields.length];
		ITreeCache.ITreeNode node = SrvApiAlgs.getIFlatCache().getNode(id);
		ITreeCache.ITreeNodeItem item = node.getNodeItem(ITableRow.class, table);
		ITableRow row = (ITableRow) item.getInterface();
		if( null == row )
			return null;
		{
			int i = 0;
			for( String field: fields )
				values[i++] = row.getField(field);
		}
		return values;
	}
	

	public Object[] getTableFields(Long id, String table, String... fields) {
		Object[] values = queryTableFields(id, table, fields);
		if( null == values )
			throw new EFiles.EFileNotFound(table+"."+id.toString());
		return values;
	}


	public Object[] getTableFields(Long id, Class tbl, IName... fields) {
		String[] fieldNames = new String[fields.length];
		
		int i = 0;
		for( IName f: fields )
			fieldNames[i++] = f.getName();
		return getTableFields(id, tbl.getName(), fieldNames);
	}

	
	/**
	 * Returns null when the file has no key row, unlike getName, which throws.
	 */
	public String getKey(Long id) {
		Object[] res = queryTableFields(id, TFileKey.class.getName(), TFileKey.key.getName());
		if( null == res )
			return null;
		if( res.length < 1 )
			return null;
		
		return (String) res[0];
	}

	public String getName(Long id) {
		return (String)getTableField(id, TFile.class.getName(), TFile.name.getName());
	}
	
	public long createFileWithCustomFields(long parent, Object fileType, Map<String, Object> customFields, Object ... namesValues) throws IllegalArgumentException {
		return createFileFromMaps(parent, fileType, seqToMap(namesValues), customFields);
	}

	
	public long createFile(long parent, Object fileType, Object ... namesValues) throws IllegalArgumentException {
		return createFileFromMaps(parent, fileType, seqToMap(namesValues), null);
	}
	
	
	public long createFile(long parent, Object fileType, Map<String, Object> values) {
		return createFileFromMaps(parent, fileType, values, null);
	}

	
	/**
	 * Takes the transaction write lock first. A String type is expanded with ftKey, a Class gives
	 * its name, anything else is rejected. The new file gets client id "new:1", and the result is
	 * the id the caller put in values under TFile.id if any, otherwise the id the response maps
	 * "new:1" to. values must not be null, since it is read after the call.
	 */
	public long createFileFromMaps(long parent, Object fileType, Map<String, Object> values, Map<String, Object> customFields) throws IllegalArgumentException {
		applyTransactionWriteLock();

		String strFileType;
		if( fileType instanceof String ) {
			strFileType = FAHelper.ftKey((String)fileType);
		} else if( fileType instanceof Class ) {
			strFileType = ((Class) fileType).getName();
		} else
			throw new IllegalArgumentException("type");
		ClientId id = new ClientId();
		id.setClientId("new:1");
		ModificationResponse resp = modification(parent, id, strFileType, values, customFields);
		Long res = (Long) values.get(TFile.id.getName());
		return null != res ? res: (Long)resp.getIdMap().get("new:1");

	}

	/**
	 * id is a ClientId for a new file or the file's id for an update. The request is pushed as the
	 * current BasicRequest while the handler runs and popped in the finally, so the stack stays
	 * balanced when the handler throws.
	 */
	protected ModificationResponse modification(final long parent, final Object id, final String fileType,
			final Map<String, Object> values, final Map<String, Object> customFields) {
		final ModificationRequestHandler reqHndler = new ModificationRequestHandler();
		ModificationRequest req = new ModificationRequest() {{
						setParentId(parent);
						getOps().add(new Operation() {{
							setTarget(fileType);
							setId(id );
							for(Map.Entry<String,Object> entry: values.entrySet())
								getProps().put(entry.getKey(), entry.getValue());
							setCustomFields(customFields);
						}});
					}};

		ApiStack.pushInterface(BasicRequest.class, req);
		try {
			return reqHndler.executeWithinSession(req);
		}finally {
			ApiStack.popInterface(1);
		}
	}
	

	public Object[] getFileFields(long id, Object ... columns ) throws EFiles.EFileNotFound, IllegalArgumentException {
		Object[] res = queryFileFields(id, columns);
		if( null == res )
			throw new EFiles.EFileNotFound(Long.toString(id));
		return res;
	}
	

	public IFileApi.ParentsInfo getParentsInfo(long fileId) throws EFiles.EFileNotFound{
		IFileApi.ParentsInfo res = queryParentsInfo(fileId);
		if( null == res )
			throw new EFiles.EFileNotFound(Long.toString(fileId));
		return res;
	}
	
	/**
	 * Null when the file has no parents info or the view returns no values; otherwise the view's
	 * values as an array.
	 */
	public Object[] queryFileFields(long id, Object ... names ) throws IllegalArgumentException {
		LongListResponse llr =queryFileFieldsAsLLR(id, names);
		if( null == llr )
			return null;
		if( 0 == llr.values().size() )
			return null;
		return llr.values().toArray(new Object[llr.values().size()]);
	}

	public IFileApi.ParentsInfo queryParentsInfo(long fileId) {
		IFileApi.ParentsInfo res = Helper.getFCItem(fileId, IFileApi.ParentsInfo.class);
		return res;
	}

	public void updateFile(long id, Object ... namesValues  ) throws EFiles.EFileNotFound, IllegalArgumentException {
		updateFile(id, seqToMap(namesValues));
	}

	public static Map<String, Object> seqToMap(Object... namesValues) {
		return TFUtils.arrayToMap(namesValues);
	}
	
	/**
	 * Sends an empty value map so only the custom fields change; the target filetype and parent
	 * are looked up from the file's current collection.
	 */
	public void updateCustomFieldsFromMap(long id, Map<String, Object> customFields) throws EFiles.EFileNotFound {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		IFileApi.ParentsInfo info = gen.getParentsInfo(id);
		String target = meta.getFiletype(info.getCollectionType()).getName();
		modification(info.getParentFileId(), id, target, UPMap.<String, Object>empty(), customFields);
	}

	public void updateFile(long id, Map<String, Object> values ) throws EFiles.EFileNotFound {
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		IFileApi.ParentsInfo info = gen.getParentsInfo(id);
		String target = meta.getFiletype(info.getCollectionType()).getName();
		modification(info.getParentFileId(), id, target, values, null);
	}

	
	public LongListResponse view(SessionRequest req) {
		{
			CollectionViewRequestHandler reqHndler = new CollectionViewRequestHandler();
			
			ApiStack.pushInterface(BasicRequest.class, req);
			try {
				return reqHndler.executeWithinSession(req);
			}finally {
				ApiStack.popInterface(1);
			}}
	}


	/**
	 * This overload takes search names and values before the columns, while the one below takes
	 * columns first; a call passing (String[], String[], Object[]) resolves to the columns-first
	 * form. Null search names are skipped, and searchValues must be at least as long as
	 * searchNames.
	 */
	public List view(Long parentId, String fileType, String[] searchNames, Object[] searchValues, String[] colNames) {
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(FAHelper.ftKey(fileType));
		cvr.getColumns().addAll(Arrays.asList(colNames));
		if( null != searchNames ) {
			for( int i = 0; i < searchNames.length; i++ ) {
				if( null != searchNames[i] )
					cvr.getWhere().put(searchNames[i], searchValues[i]);
			}
		}

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		return gen.view(cvr).getValues();
	}
	
	public List view(Long parentId, Class fileType, IName... colNames) {
		String[] names = new String[colNames.length];
		int i = 0;
		for( IName name: colNames ) {
			names[i] = name.getName();
			i++;
		}
		return view(parentId, fileType.getName(), names, new String[0], new Object[]{});
	}

	public List view(Long parentId, String fileType, String ... colNames) {
		return view(parentId, fileType, colNames, new String[0], new Object[]{});
	}

	public List view(Long parentId, String fileType, String[] colNames,
			String[] searchNames, Object[] searchValues) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(FAHelper.ftKey(fileType));
		cvr.getColumns().addAll(Arrays.asList(colNames));
		if( null != searchNames ) {
			for( int i = 0; i < searchNames.length; i++ ) {
				if( null != searchNames[i] )
					cvr.getWhere().put(searchNames[i], searchValues[i]);
			}
		}

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		return gen.view(cvr).getValues();
	}

	public long getCurrentUserID(){
		ICurrentUser cu = (ICurrentUser) ApiStack.getInterface(ICurrentUser.class);
		return cu.getCurrentUserID();
	}
	public long getCurrentUserSID(){
		ICurrentUser cu = (ICurrentUser) ApiStack.getInterface(ICurrentUser.class);
		return cu.getCurrentUserSID();
	}
	

	/**
	 * The flat cache lock, if there is one, is taken before the transaction lock and stays held
	 * until the transaction lock calls unlocked(), which releases it, so other callers of that
	 * cache lock wait until then.
	 */
	public void applyTransactionWriteLock() {
		ITransactionWriteLock2 twl = (ITransactionWriteLock2) ApiStack.getInterface(ITransactionWriteLock2.class);
		IFlatCache fc = (IFlatCache) ApiStack.getInterface(IFlatCache.class);
		
		final Lock lock = fc.getLock();
		if( null != lock )
			lock.lock();

		ITimedLock2.ITimedLockCB cb = new ITimedLock2.ITimedLockCB() {
			Lock m_lock = lock;
			public void unlocked() {
				if( null != m_lock )
					m_lock.unlock();
				
			}
		};
		
		twl.lock(cb);
	}
	
	/**
	 * Records the change as an FTMove file under the root, passing the file's current parent as
	 * the new parent together with the new filetype id.
	 */
	public void changeFiletype(long id, long newFiletypeId) {
		createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTMove.class,
				FTMove.recordId, id,
				FTMove.newParentId, getParentsInfo(id).getParentFileId(), 
				FTMove.newFiletypeId, newFiletypeId);
	}
	
	/**
	 * Collects names from the file up through its ancestors until it reaches the root id or a file
	 * without parents info, then reverses and joins them with "/". Example: file c under b under
	 * the root named r gives r/b/c. The do-while always looks up at least one parent.
	 */
	public String getPath(Long id) {
		List<String> paths = new ArrayList();
		paths.add(getName(id));
		
		Long curId = id;
		do
		{
			IFileApi.ParentsInfo pi = queryParentsInfo(curId);
			if( null == pi )
				break;
			curId = pi.getParentFileId();
			
			paths.add(getName(curId));
		} while( !TFUtils.equals(SrvApiConsts.ReservedKeys.ROOT.getKey(), curId));
		
		Collections.reverse(paths);
		
		StringBuffer res = new StringBuffer("");
		
		for( String s: paths ) {
			if (res.length() > 0 )
				res.append("/");
			res.append(s);
		}
		
		return res.toString();
	}

	public FTFile.State getStatus(Long id) {
		Object dbValue = getFileFields(id, FTFile.f_status)[0];
		return FTFile.State.fromDbValue(dbValue);
	}

	/**
	 * Builds a view of the file's own filetype under its parent, filtered by the file's id and
	 * is_active equal to 2, with one column per name; names must be String or IName. Returns null
	 * only when there is no parents info; otherwise the view's response is returned as is.
	 */
	public LongListResponse queryFileFieldsAsLLR(long id, Object... names) {
		final IFileApi.IGeneral currentGen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		IFileApi.ParentsInfo parentInfo = currentGen.queryParentsInfo(id);
		if( null == parentInfo )
			return null;
		IFileApi.IMeta currentMeta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		final CollectionViewRequest cvr = new CollectionViewRequest(currentMeta.getFiletype(parentInfo.getCollectionType()).getName(), 
				parentInfo.getParentFileId());
		cvr.addWhere(TFile.id, id);
		cvr.addWhere(TFile.is_active, 2);
		for( Object name : names ) {
			String strName;
			if( name instanceof String )
				strName = (String) name;
			else if( name instanceof IName )
				strName = ((IName) name).getName();
			else 
				throw new IllegalArgumentException("name");
			cvr.addColumn(strName);
		}
		
		LongListResponse res = view(cvr);
		return res;
	}

	/**
	 * Each iterator() call starts a fresh ParentsIterator, so the result can be iterated more than
	 * once.
	 */
	@Override
	public Iterable<IFileApi.FileInfo> parents(final long nodeId, final boolean inclusive) {
		return new Iterable<IFileApi.FileInfo>(){
			@Override
			public Iterator<IFileApi.FileInfo> iterator() {
				return new ParentsIterator(nodeId, inclusive);
			}
		};
	}
	
	@Override
	public void updateCustomFields(long id, Object ... namesValues) {
		updateCustomFieldsFromMap(id, seqToMap(namesValues));
	}
	
	@Override
	public IParentsIteratorBuilder parentsIteratorBuilder(long nodeId) {
		return new ParentsIteratorBuilder(nodeId);
	}
}

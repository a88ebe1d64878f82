/*
 * Helper gathers static shortcuts that the kernel filesystem code uses to query and modify files
 * through request handlers, file API interfaces and the tree and flat caches. Lookups build a
 * CollectionViewRequest that selects the id column and filters by name, key or given columns, and
 * they return the first id or null. Writes build one ModificationRequest operation and pass it to
 * ModificationRequestHandler. Filetype and field metadata are read from the GROUND node of the
 * tree cache. Schema changes are stored as command files under a table definition.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.fileapi.General;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Helper {

	/**
	 * Execute modification request 
	 */
	public static ModificationResponse modification(ModificationRequest req){
		ModificationRequestHandler handler = new ModificationRequestHandler(); 
		return handler.executeWithinSession(req);
	}
	/**
	 * Lets a caller fill in a fresh request before collectionView runs it.
	 */
	public interface CallbackCW{
		void set(CollectionViewRequest req);
	}

	public static LongListResponse collectionView(CallbackCW cb){
		CollectionViewRequest req = new CollectionViewRequest();
		cb.set(req);
		return collectionView(req);
	}

	/**
	 * Execute collection view request by system
	 */
	public static LongListResponse collectionView(CollectionViewRequest req) {
		SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		try {
			return new CollectionViewRequestHandler().executeWithinSession(req);
		} finally {
			SrvApiAlgs.getICurrentUser().getUserStack().popUser();
		}
	}

	/**
	 * Returns the id of the first file under parentId in the given collection whose name equals
	 * name exactly, or null when none matches.
	 */
	public static Long getIdByName(final long parentId, final Class collection, final String name){
		List<Object> vals = collectionView(new CallbackCW() {

			@Override
			public void set(CollectionViewRequest req) {
				req.setParentId(parentId);
				req.setTarget(collection.getName());
				req.getColumns().add(TFile.id.getName());
				req.getWhere().put(TFile.name.getName(), name);
			}
		}).values();
		return (Long) (vals.isEmpty() ? null : vals.get(0));
	}

	/**
	 * Matches against key_upper with an upper-cased key, so "abc" and "ABC" find the same record;
	 * returns the first id or null.
	 */
	public static Long getIdByKey(final long parentId, final Class collection, final String key){
		List<Object> vals = collectionView(new CallbackCW() {

			@Override
			public void set(CollectionViewRequest req) {
				req.setParentId(parentId);
				req.setTarget(collection.getName());
				req.getColumns().add(TFile.id.getName());
				req.getWhere().put(TFileKey.key_upper.getName(), key.toUpperCase());
			}
		}).values();
		return (Long) (vals.isEmpty() ? null : vals.get(0));
	}

	/**
	 * Groups are looked up by key, so the match ignores case.
	 */
	public static Long getGroupId(long parentId, String name){
		return getIdByKey(parentId, FTGroup.class, name);
	}

	/**
	 * Uses getParentsInfo and turns a null result into EParentNotFound; getParentFileId below
	 * returns null instead.
	 */
	public static IFileApi.ParentsInfo getParent(long id) throws EFiles.EParentNotFound{
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		
		IFileApi.ParentsInfo res = gen.getParentsInfo(id);
		if (null == res)
			throw new EFiles.EParentNotFound(id);
		
		return res;
	}

	/**
	 * Read record from classifier found by id
	 */
	public static LongListResponse readClassifierById(long id, String[] fields, Object referrer) throws EFiles.EParentNotFound, EFiles.EClassifierRecordNotFound{
		
		IFileApi.ParentsInfo parent = getParent(id);
		
		String target = getFiletype(parent.getCollectionType()).getName(); 
		
		LongListResponse res = null;
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(parent.getParentFileId());
		req.setTarget(target);
		req.getColumns().addAll(Arrays.asList(fields));
		req.getWhere().put(TFile.id.getName(), id);
		
		CollectionViewRequestHandler cvrh = new CollectionViewRequestHandler();
		res = cvrh.executeWithinSession(req);
		
		if (0 == res.values().size())
			throw new EFiles.EClassifierRecordNotFound(parent.getParentFileId(), target, id, referrer); 
		
		return res;
	}

	public static IFiletype getFiletype(long typeId){
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class); 
		return meta.getFiletype(typeId);
	}

	/**
	 * Reads the IFiletypeHeaders item (key 0) from the GROUND tree-cache node and returns the id
	 * of the primary header registered under the class name.
	 */
	public static Long getFiletypeId(Class ftCls){
		IFiletypeHeaders hs = (IFiletypeHeaders) SrvApiAlgs.getITreeCache().
				getNode(SrvApiConsts.ReservedKeys.GROUND.getKey()).
				getNodeItem(IFiletypeHeaders.class, 0l).getInterface();
		return hs.getPrimaryHeader(ftCls.getName()).getId();
	}

	/**
	 * Resolves the filetype id first, then reads that filetype from the GROUND node and returns
	 * the id of field fName.
	 */
	public static Long getFieldId(Class ftCls, String fName){
		IFiletype ft = (IFiletype) SrvApiAlgs.getITreeCache().
				getNode(SrvApiConsts.ReservedKeys.GROUND.getKey()).
				getNodeItem(IFiletype.class, getFiletypeId(ftCls)).getInterface();
		return ft.getField(fName).getId();
	}
	
	public static IFiletype getFiletype(Class ftCls){
		return  (IFiletype) SrvApiAlgs.getITreeCache().
				getNode(SrvApiConsts.ReservedKeys.GROUND.getKey()).
				getNodeItem(IFiletype.class, getFiletypeId(ftCls)).getInterface();
	}

	/**
	 * Sends one create operation with client id "new:1" and returns the server id mapped to it. If
	 * fields includes an id value, that value is returned instead.
	 */
	public static long createFile(final long parentId, final Class filetype, NamedVar... fields){
		
		ModificationRequest req = new ModificationRequest();
		req.setParentId(parentId);
		
		
		Operation op = new Operation();
		ClientId id = new ClientId();
		id.setClientId("new:1");
		op.setId(id);
		op.setTarget(filetype.getName());
		Long res= null;
		for (NamedVar var : fields) {
			op.setProp(var.getName(), var.getValue());
			if (var.getName().equals(TFile.id.getName())) 
				res = (Long) var.getValue();
		}
		
		IFiletype ft = getFiletype(filetype);
		// keyed filetypes: the name given is stored as key, the visible name is derived from it
		if (ft.containsFlag(IFiletype.FF_CLASSIFIER) 
				|| ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)){
			// An explicit key is left as it is; only a missing key is filled in from the name.
			if (op.getProps().containsKey(TFileKey.key.getName()))
				;
			else {
				String vkey = (String) op.getProps().get(TFile.name.getName());
				op.getProps().put(TFileKey.key.getName(), vkey);
				// The name is replaced by IFiletype.Helper.getNameFromKey applied to the original
				// value, which is now stored as the key.
				op.getProps().put(TFile.name.getName(), IFiletype.Helper.getNameFromKey(vkey));
			}
		}
		
		req.addOperation(op);
		ModificationResponse resp = modification((ModificationRequest)req);
		
		return null == res ? (Long)resp.getIdMap().get("new:1") : res;
	}

	/**
	 * Access and grant types are stored as enum ordinals, so reordering the constants of
	 * Consts.AccessType or Consts.GrantType changes the meaning of stored records.
	 */
	public static long createIACL(long parentId, long rsId, Consts.AccessType acc, long principal, Consts.GrantType gt){
		return Helper.createFile(parentId, FTIACL.class, 
				new NamedVar[]{
					new NamedVar(TIACL.resource_id.getName(), rsId),
					new NamedVar(TIACL.principal_id.getName(), principal),
					new NamedVar(TIACL.access_type.getName(), acc.ordinal()),
					new NamedVar(TIACL.grant_type.getName(), gt.ordinal()),
					});
	}

	/**
	 * The field is added by storing an AddField command as a file under table tabId.
	 */
	public static void createField(long tabId, IField field) {
		Command.AddField cmd = new Command.AddField();
		cmd.setField(field);
		createCommand(tabId, cmd);
	}

	/**
	 * Does nothing when fname is not a field of ft. Otherwise it stores a DropField command under
	 * the field's table, then deactivates every IACL under ROOT whose resource_id is the field's
	 * id. The id is captured before the command is stored.
	 */
	public static void dropField(IFiletype ft, String fname){

		IField field = ft.queryField(fname);
		if (null != field){
			long tabId = ft.getFieldTable(field).getId();
			long fieldId = field.getId();
			
			Command.DropField cmd = new Command.DropField();
			cmd.setField(fname);
			createCommand(tabId, cmd);

			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			
			for (Long id : getFileIds(gen, SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIACL.class, TIACL.resource_id, fieldId))
				DPPHelper.deactivateFile(gen, id);
		}
	}

	/**
	 * The command is serialised into data_id and stored with done set to 1.
	 */
	private static void createCommand(long tabId, Command cmd) {
		Helper.createFile(tabId, FTFiletype.FTTableDef.FTCommand.class, 
				new NamedVar[]{
					new NamedVar(TCommand.data_id.getName(), cmd.toVObject()),
					new NamedVar(TCommand.done.getName(), 1)
					});
	}


	/**
	 * Builds the request and its single operation with instance-initialiser blocks, and sets only
	 * the given field on file id.
	 */
	public static void updateFileField(final long parentId, final long id, final Class target, final IName field, final Object value){
		
        modification(new ModificationRequest(){
        	{
	        	 setParentId(parentId);
	        	 getOps().add(new Operation(){
	        		 {
	        			 setId(id);
	        			 setTarget(target.getName());
	        			 setProp(field, value);
	        		 }});
        	}
        });
	}
	
	/**
	 * Uses queryParentsInfo and returns null when no parent info exists, rather than throwing as
	 * getParent does.
	 */
	public static Long getParentFileId(Long id) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);

        IFileApi.ParentsInfo res = gen.queryParentsInfo(id);

        return null == res ? null : res.getParentFileId();
        
	}
	
	/**
	 * Uses the IGeneral implementor taken from ApiStack.
	 */
	public static Long getFileId(Long parentId, Class ftCls, Object... vals){
		return getFileId((IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class), 
				parentId, ftCls, vals);
	}

	/**
	 * The where filter is built by General.seqToMap from vals; dropField, for example, passes one
	 * column followed by its value. A second match fails the assertion, and no match returns null.
	 */
	public static Long getFileId(IFileApi.IGeneral gen, Long parentId, Class ftCls, Object... vals){
        CollectionViewRequest req = new CollectionViewRequest();
        req.setParentId(parentId);
        req.setTarget(ftCls.getName());
		req.getColumns().add(TFile.id.getName());
        req.setWhere(General.seqToMap(vals));
        
        LongListResponse res = gen.view(req);
        ApiAlgs.assertTrue(res.values().size() < 2, "More than one file in collection with such parameters");
		return (Long) (res.values().isEmpty() ? null : res.values().get(0));
	}

	/**
	 * Same query as getFileId but returns every matching id, or an empty list when nothing
	 * matches.
	 */
	public static List<Long> getFileIds(IFileApi.IGeneral gen, long parentId, Class ftCls, Object... vals){
        CollectionViewRequest req = new CollectionViewRequest();
        req.setParentId(parentId);
        req.setTarget(ftCls.getName());
		req.getColumns().add(TFile.id.getName());
        req.setWhere(General.seqToMap(vals));
        
        LongListResponse res = gen.view(req);
        
        ArrayList<Long> resl = new ArrayList<Long>();
        
        for (Object obj : res.values())
			resl.add((Long) obj);
        
		return resl;
	}

	/**
	 * The flat-cache variants read items from SrvApiAlgs.getIFlatCache(), and the getTCItem
	 * variants read from the tree cache. Overloads without a key use 0l.
	 */
	public static <T> T getFCItem(long nodeId, Class<T> cls, Object key) {
		return (T) SrvApiAlgs.getIFlatCache().getNode(nodeId).
		getNodeItem(cls, key).getInterface();
	}

	public static <T> T getFCItem(long nodeId, Class<T> cls) {
		return (T) SrvApiAlgs.getIFlatCache().getNode(nodeId).
		getNodeItem(cls, 0l).getInterface();
	}

	public static <T> T getTCItem(long nodeId, Class<T> cls) {
		return (T) SrvApiAlgs.getITreeCache().getNode(nodeId).
		getNodeItem(cls, 0l).getInterface();
	}

	public static <T> T getTCItem(long nodeId, Class<T> cls, Object key) {
		return (T) SrvApiAlgs.getITreeCache().getNode(nodeId).
		getNodeItem(cls, key).getInterface();
	}

	
}

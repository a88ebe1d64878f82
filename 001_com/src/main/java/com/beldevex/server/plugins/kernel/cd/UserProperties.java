/*
 * Reads and writes per-user properties stored as FTUserProperty files under the user given as the
 * request's parent id. Request arguments are positional: file id, property key, value. With all
 * three, populateRawResponse locks that pair, reads the current entry, then creates or updates the
 * property file; with fewer arguments it only reads. All of this runs as the system user, between
 * pushSystem and popUser. The static get and set helpers build a request against this dataset and
 * return the first value of the response.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTUserProperty;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ISrvSmartTranExtenders;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.List;

public class UserProperties extends DBOCustomDataset{
	public static class Table extends TableDef {}
	/**
	 * Lock token for one file id and key pair. equals and hashCode compare both parts, so two
	 * tokens built from the same pair count as the same lockable object.
	 */
	public static class UserPropertyLocker implements ISrvSmartTranExtenders.ILocker.ILockableObject{
		private long m_fileId;
		private String m_key;
		public UserPropertyLocker(long fileId, String key){
			// hashCode and equals dereference the key, so it must not be null.
			ApiAlgs.assertNotNull(key, "key");
			m_fileId = fileId;
			m_key = key;
		}
		
		@Override
		public int hashCode() {
			// For file id 5 and key "a": the Long hash 5 plus "a".hashCode() 97 gives 102, and
			// toString gives "5_a".
			return Long.valueOf(m_fileId).hashCode()+m_key.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserPropertyLocker other = (UserPropertyLocker) obj;
			return m_fileId == other.m_fileId && m_key.equals(other.m_key);
		}
		
		@Override
		public String toString() {
			return String.format("%d_%s", m_fileId, m_key);
		}
	}
	
	public static final FTF_LONG f_file_id = new FTF_LONG("file_id");
	public static final FTF_NVARCHAR f_key = new FTF_NVARCHAR("key", 256);
	public static final FTF_NVARCHAR f_value = new FTF_NVARCHAR("value", 256);
	
	static
	{
		f_file_id.setIsWriteDenied(true);
		f_key.setIsWriteDenied(true);
		f_value.setIsWriteDenied(true);
	}
	public UserProperties() {
		addColumn(Table.class,f_file_id).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		addColumn(Table.class,f_key).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		addColumn(Table.class,f_value).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_USERS.getKey()), Consts.AccessType.READ).end();
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		// The parent id is the user that owns the properties; it also becomes the parent of a
		// newly created property file.
		long usrId = req.getParentId();
		// popUser in the finally block restores the previous user even when a call below throws.
		ICurrentUser.Helper.pushSystem();
		try{
			if(req.getArgs().size()>=3){
				// Argument 0 must be a Long and argument 1 a String, or the casts throw. The value
				// is passed on as is.
				long fileId = (Long)req.getArgs().get(0);
				String propKey = (String)req.getArgs().get(1);
				Object value = req.getArgs().get(2);
				//lock
				ISrvSmartTranExtenders.ILocker locker = ApiStack.getInterface(ISrvSmartTranExtenders.ILocker.class);
				// The lock is taken before reading, so the check for an existing entry and the
				// create or update that follows both happen while this pair is held.
				locker.lock(new UserPropertyLocker(fileId, propKey));
				
				// The response keeps what was read before the write.
				res.res = getCurrentValue(gen, req);
				// A null value cell means no stored entry: getCurrentValue then supplies a
				// placeholder row with null id and value, which leads to createFile.
				if(null == res.res.getCell(0,UserProperties.f_value )){
					gen.createFile(usrId, FTUserProperty.class,
							FTUserProperty.f_file_id.getName(), 
							fileId,
							TFileKey.key,
							propKey,
							TFileData.data, value);
				}else{
					// Otherwise row 0's id is the existing property file, and its data is
					// overwritten with the new value.
					gen.updateFile(((Long)res.res.getCell(0,TFile.id)).longValue(), TFileData.data, value);
				}
			}else{
				res.res=getCurrentValue(gen, req);
			}
		}finally{
			ICurrentUser.Helper.popUser();
		}
	}
	static class PropValue{
		long fileId;
		Object value;
	}
    LongListResponse getCurrentValue(IFileApi.IGeneral gen,
            CollectionViewRequest req) {
        CollectionViewRequest innerReq = new CollectionViewRequest();
		innerReq.setParentId(req.getParentId());
		innerReq.setTarget(FTUserProperty.class.getName());
		innerReq.setColumns(Arrays.asList(
				TFile.id.getName(),
				FTUserProperty.f_file_id.getName(),
				TFileKey.key.getName(),
				TFileData.data.getName()
		));
		// Filters by key when there are at least two args and by file id when there is at least
		// one. With no args, every property of the user is returned.
		if(req.getArgs().size()>=2)
			innerReq.getWhere().put(TFileKey.key.getName(), req.getArgs().get(1));
		if(req.getArgs().size()>=1)
			innerReq.getWhere().put(FTUserProperty.f_file_id.getName(), req.getArgs().get(0));
		LongListResponse resp = gen.view(innerReq);
		resp.setColNames(Arrays.asList(
					TFile.id.getName(),
                UserProperties.f_file_id.getName(),
                UserProperties.f_key.getName(),
                UserProperties.f_value.getName()
                ));
		// When nothing matches and at least two args are given, adds a row of null id, the file
		// id, the key and null value, so row 0 exists. With exactly one arg no row is added and
		// the result can be empty.
		if(resp.values().isEmpty() && req.getArgs().size()>=2
				){
			resp.addRow(Arrays.asList(
					null,
					req.getArgs().get(0),
					req.getArgs().get(1),
					null));
		}
        return resp;
    }
	public static Object set(long usrId, long fileId, String key,
			Object value) {
		// Three args send populateRawResponse down the write path.
		return UserProperties.getUserProps(usrId, Arrays.asList(fileId,
				key, value));
	}
    static Object getUserProps(long usrId, List<Object> args) {
        IFileApi.IGeneral	gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		CollectionViewRequest req = new CollectionViewRequest();
		req.setTarget(UserProperties.class.getName());
		req.setParentId(usrId);
		req.getColumns().add(f_value.getName());
		req.setArgs(args);
		LongListResponse resp = gen.view(req);
		// Relies on at least one row. get and set pass two or more args, and for those
		// getCurrentValue adds a placeholder row when nothing matches.
		return  resp.values().get(0);
    }
    public static Object get(long usrId, long fileId, String key) {
        return UserProperties.getUserProps(usrId, Arrays.asList(fileId,
				key));
    }
}

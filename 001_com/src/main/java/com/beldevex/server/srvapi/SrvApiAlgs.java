package com.beldevex.server.srvapi;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.auth.IAuthenticators;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFileModificationFactory;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeManager;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IApi;
import com.beldevex.utils.IName;

import java.sql.Connection;

/**
 * Contains server algorithms. All algorithms requires api
 * @see ApiStack
 */
public class SrvApiAlgs {

	/**
	 * Checks whether the user is system, admin or a direct member of administrators for the file
	 * @return true if the user is system or admin
	 */
	public static boolean isUserSystemOrAdmins(Long fileId, Long userId) {
		// userId must not be null. The reserved admin and system keys grant access without
		// consulting the tree cache, even when fileId is null.
		if(userId.equals(SrvApiConsts.ReservedKeys.ADMIN.getKey()) || userId.equals(SrvApiConsts.ReservedKeys.SYSTEM.getKey()))
			return true;
		
		// Any other user with no file to check is never treated as an administrator.
		if(null == fileId)
			return false;
		
		IUserMembership um = (IUserMembership) SrvApiAlgs.getITreeCache().getNode(fileId).getNodeItem(IUserMembership.class, userId).getInterface();
		// Only direct membership counts. Belonging to Administrators through another group returns
		// false.
		return um.getDirectMembership().contains(SrvApiConsts.Groups.Administrators.id);
	}
	
	public static boolean isCurrentUserSystemOrAdmins(Long fileId) {
		return isUserSystemOrAdmins(fileId, ICurrentUser.Helper.getCurrentUserID());
	}
	
	/**
	 * Returns field value from table registered in {@link IFlatCache}
	 */
	public static Object queryTableFieldFromFlatCache(Class table, IName field, long id) {
		// Rows are keyed by the table class name. A null result can mean either no row or a null
		// field value.
		ITableRow row = (ITableRow) SrvApiAlgs.getIFlatCache().getNode(id).getNodeItem(ITableRow.class, table.getName()).getInterface();
		if(null == row)
			return null;
		else
			return row.getField(field.getName());
	}

	public static Connection getPooledConnection() {
		return getPooledConnection(ApiStack.getApi());
	}
	
	/**
	 * To retrieve transaction from api.
	 * @return ISrvSmartTran
	 * @see ISrvSmartTranFactory
	 */
	public static ISrvSmartTran getIServerTran() {
		return ApiStack.getApi().getIntfImplementor(ISrvSmartTran.class);
	}

	public static ISODbInfo getISODbInfo() {
		return ApiStack.getApi().getIntfImplementor(ISODbInfo.class);
	}

	public static IServerParameters getIServerParameters() {
		return ApiStack.getApi().getIntfImplementor(IServerParameters.class);
	}
	
	public static IAuthenticators getIAuthenticators() {
		return ApiStack.getApi().getIntfImplementor(IAuthenticators.class);
	}
	
	public static ISOQuery getISOQuery() {
		return ApiStack.getApi().getIntfImplementor(ISOQuery.class);
	}
	
	public static ISrvPrepSqlGetter getIPrepSqlGetter() {
		return ApiStack.getApi().getIntfImplementor(ISrvPrepSqlGetter.class);
	}
	
	/**
	 * Unlike getIPrepSqlGetter, an absent implementor yields null here, so callers can run without
	 * prepared SQL.
	 */
	public static ISrvPrepSqlGetter queryIPrepSqlGetter() {
		Object o = ApiStack.getApi().queryIntfImplementor(ISrvPrepSqlGetter.class);
		if(null == o)
			return null;
		return (ISrvPrepSqlGetter) o;
	}
	
	public static Connection getPooledConnection(IApi api) {
		try {
			
			IPooledConnection pool = api.getIntfImplementor(IPooledConnection.class);
			// The caller owns the returned connection and must hand it back through
			// returnPooledConnection.
			Connection conn = pool.getPooledConnection();
			// This is set only after both the auto-commit switch and the probe commit succeed.
			boolean bCommited = false;
			try {
				conn.setAutoCommit(false);
				conn.commit();
				// when conn has been closed unexpectedly
				// error will be thrown in setAutoCommit or commit
				bCommited = true;
				
			} finally {
				// A connection that failed the probe goes straight back to the pool, and the
				// exception then propagates.
				if(!bCommited)
					pool.returnConnection(conn);
			}
			return conn;
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}
	
	/**
	 * Returns connection object to pool 
	 */
	public static void returnPooledConnection(IApi api, Connection conn) {
		IPooledConnection pool = api.getIntfImplementor(IPooledConnection.class);
		try {
			pool.returnConnection(conn);
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
		
	}

	/**
	 * Returns {@link ITreeCache} implementor 
	 */
	public static ITreeCache getITreeCache() {
		return ApiStack.getApi().getIntfImplementor(ITreeCache.class);
	}

	/**
	 * Returns {@link ICurrentUser} implementor 
	 */
	public static ICurrentUser getICurrentUser() {
		return ApiStack.getApi().getIntfImplementor(ICurrentUser.class);
	}

	
	/**
	 * Returns {@link IVersionedBlob} implementor
	 */
	public static IVersionedBlob getIVersionedBlob() {
		return ApiStack.getApi().getIntfImplementor(IVersionedBlob.class);
	}
	
	
	/**
	 * Returns interface to save blob data
	 */
	public static IBlobData getIBlobData() {
		return ApiStack.getApi().getIntfImplementor(IBlobData.class);
	}

	/**
	 * Returns IDbUser implementation
	 */
	public static IDbUser getIDbUser() {
		return ApiStack.getApi().getIntfImplementor(IDbUser.class);
	}
	
	/**
	 * Returns {@link ISessions} implementor
	 */
	public static ISessions getISessions() {
		return ApiStack.getApi().getIntfImplementor(ISessions.class);
	}
	
	/**
	 * Returns {@link StmtContainer} instance
	 */
	public static StmtContainer getStmtContainer() {
		Connection con = ApiStack.getApi().getIntfImplementor(Connection.class);
		// Each call builds a new container over the current api's connection, transaction and SQL
		// getter.
		return new StmtContainer(getIServerTran(), con, getIPrepSqlGetter());
	}
	
	/**
	 * Returns {@link IFlatCache} object
	 */
	public static IFlatCache getIFlatCache() {
		return ApiStack.getApi().getIntfImplementor(IFlatCache.class);
	}
	
	/**
	 * Returns new ID
	 */
	public static long generateId() {
		IIdGenerator idGen = ApiStack.getApi().getIntfImplementor(IIdGenerator.class);
		return (idGen.getKey());
	}

	/**
	 * To retrieve {@link IFileDataFactory} from api.
	 * @see IFileDataFactory
	 */
	public static IFileDataFactory getIFileDataFactory() {
		return ApiStack.getApi().getIntfImplementor(IFileDataFactory.class);
	}
	
	public static IFileModificationFactory getIFileModificationFactory() {
		return ApiStack.getApi().getIntfImplementor(IFileModificationFactory.class);
	}
	
	public static IFiletypeManager getIFiletypeManager() {
		return ApiStack.getApi().getIntfImplementor(IFiletypeManager.class);
	}
	
	public static TableDef getTableDef(IFiletype filetype, String tabName) {
		// Registered server objects are checked first, and the filetype's own table is the
		// fallback.
		TableDef res = (TableDef) getISOQuery().quieryEntity(tabName);
		if(null == res) {
			IFiletype.ITable table = filetype.getTables().get(tabName);
			// The table found under tabName must report that same name, or the object is treated
			// as not found.
			if(null == table || !tabName.equals(table.getName()))
				throw new ISOQuery.EServerObjectNotFound(tabName);
			res = table.getTableDef();
			// Registration is optional. When it is present, later calls for this name are answered
			// at the first lookup.
			ISORegistration reg = ApiStack.getApi().queryIntfImplementor(ISORegistration.class);
			if(null != reg)	
				reg.registerTableDef(res);
		}
		return res;
	}
	
	/**
	 * Returns {@link ISrvSmartTranFactory} from current {@link ApiStack api}
	 */
	public static ISrvSmartTranFactory getISrvTranFactory() {
		return ApiStack.getInterface(ISrvSmartTranFactory.class);
	}
	
	/**
	 * Returns {@link IFileDataFactory} from current {@link ApiStack}
	 */
	public static IFileDataFactory getIFDFactory() {
		return ApiStack.getInterface(IFileDataFactory.class);
	}

}

/*
 * Builds the kernel server from a fixed set of plugins followed by the caller's, and adds
 * server-wide services on top of BasicServer. These cover applying schema commands to table
 * definitions, entering and leaving system mode, holding the loaded license, checking the Admin
 * password directly against the database, and preparing data under the system user. The
 * system-mode and data-preparation methods keep the current-user stack balanced by pairing each
 * push with a pop.
 */
package com.beldevex.server.plugins.kernel;

import com.evtanix.custom_fields.CustomFieldsPlugin;
import com.evtanix.deco.DecoPlugin;
import com.evtanix.history.HistoryPlugin;
import com.evtanix.tags.TagsPlugin;
import com.evtanix.wfp.WFPPlugin;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeFactory;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.InitFS;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IDatabaseInfo;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.IServer;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IMsgDigests;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeManager;
import com.beldevex.server.srvapi.license.ILicenseInfo;
import com.beldevex.server.srvapi.license.License;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class Server extends BasicServer implements IServer, IFiletypeManager{

	public Server(Api baseApi, List<IPlugin> plugins) throws Exception{
		
		super(baseApi);
		// The core plugin is registered first, with this server passed in both constructor
		// arguments, then the bundled plugins, then the supplied list.
		addPlugin(new ServerCorePlugin(this, this));
		addPlugin(new HistoryPlugin());
		addPlugin(new WFPPlugin());
		addPlugin(new DecoPlugin());
		addPlugin(new TagsPlugin());
		addPlugin(new CustomFieldsPlugin());
		
		addPlugins(plugins);
	}

	@Override
	public void playCommand(long ftId, String tabName, Command cmd) {
		// The table control comes from a registered entity of this name, else from the file type's
		// table of that name, else from a fresh empty TBase; a missing file type just falls
		// through to the last choice.
		TBase def = (TBase)quieryEntity(tabName);
		IFiletype.ITable.Control ctrl;
		if (null != def)
			ctrl = new FiletypeFactory.TabDefControl(def);
		else {
			ctrl = null;
			try {
				ctrl = (IFiletype.ITable.Control) Helper.getFiletype(ftId).getTables().get(tabName);
			}catch (EFiles.EFileTypeNotFound e) {}
			if (null == ctrl)
				ctrl = new FiletypeFactory.TabDefControl(new TBase(tabName));
		}
		
		try {
			// The definition is cloned before the command changes it, so updateTableDef receives
			// both the old and the new form to compare.
			TableDef currentDef = ctrl.getTableDef().clone();
			cmd.applyToTable(ctrl);
			TableDef tabDef = ctrl.getTableDef();
			updateTableDef(currentDef, tabDef);
		} catch (CloneNotSupportedException e) {
			ApiAlgs.rethrowException(e);
		}
		
	}

	public void enterModeSystem(IBasicServer.Mode mode) {
		enterMode(mode);
		
		// Pushed after entering the mode, and leaveModeSystem pops it before leaving, so the two
		// calls must be made as a pair.
		SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		
	}

	public void leaveModeSystem() {
		SrvApiAlgs.getICurrentUser().getUserStack().popUser();
		leaveMode();
	}
	
	protected License m_license = new License();

	@Override
	public void loadLicense(InputStream is) {
		m_license = new License();
		m_license.load(is);
	}

	@Override
	public ILicenseInfo getLicenseInfo() {
		return m_license;
	}

	public boolean checkAdminPassword(String pwd) {
		boolean res = false;
		IPooledConnection pool = (IPooledConnection) m_coreApi.getIntfImplementor(IPooledConnection.class);
		
		// A short-lived Api supplies database info and message digests for the query and hash
		// below. It is popped in finally, and the connection goes back to the pool even when the
		// query fails.
		Api api = new Api();
		api.setIntfImplementor(ISODbInfo.class, this);
		api.setIntfImplementor(IMsgDigests.class, new MsgDigests());
		api.setIntfImplementor(IDatabaseInfo.class, m_coreApi.queryIntfImplementor(IDatabaseInfo.class));
		ApiStack.pushApi(api);
		try	{
			Connection con = pool.getPooledConnection();
			try{
				DbUserRec rec = TUser.PQGetDbUser2.exec("Admin", null, con);
				// True only when hashing the given password with the stored salt reproduces the
				// stored hash.
				res = rec.getHash().equals(FTUser.getHash(rec.getSalt(), pwd, rec.getHash()));
			}finally{
				pool.returnConnection(con);
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		} finally	{
			ApiStack.popApi();
		}

		return res;
	}
	
	@Override
	protected void runDataPreparationProcedures() throws Exception {
		// InitFS runs before the base preparation, both as the system user, which is popped even
		// if either step throws.
		ICurrentUser.Helper.pushSystem();
		try {
			InitFS initFS = new InitFS();
			initFS.run();
			super.runDataPreparationProcedures();
		}finally {
			ICurrentUser.Helper.popUser();
		}
	}

}

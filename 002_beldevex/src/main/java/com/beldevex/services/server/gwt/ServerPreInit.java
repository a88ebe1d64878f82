/*
 * Runs server start-up steps and lists files from a customization folder under the web
 * application's root. preInit first makes sure an index instance exists under the reserved root
 * key. It then applies an admin password change if a properties file has been placed at a fixed
 * path, and deletes that file afterwards. Both steps wrap their work in enterModeSystem(Running)
 * and call leaveModeSystem() in a finally block, so the mode is left even when the work throws.
 * getCustomizedFiles is independent of these steps and returns plain file names rather than null.
 */
package com.beldevex.services.server.gwt;

import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.fv.FVDIndex;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.utils.ApiStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class ServerPreInit {
	/**
	 * Resolved against the web application's real root path and read as a Java properties file.
	 */
	public final static String CHANGE_ADMIN_PASSWORD_FILE = "WEB-INF/conf/adminpwd.txt";
	public final static String CUSTOMIZATION_FOLDER = "customization"; 
	public final static String CHANGE_ADMIN_PASSWORD_KEY = "password";
	private static Logger m_logger = Logger.getLogger(ServerPreInit.class);


	/**
	 * Creates the FVDIndex instance at the reserved root key if it is missing, then commits; the
	 * finally block restores the mode even if the commit throws.
	 */
	private static void initIndex(Server server) {
		server.enterModeSystem(IBasicServer.Mode.Running);
		try {
			
			IFlatViewsManager fvm = ApiStack.getInterface(IFlatViewsManager.class);
			fvm.ensureInstanceExistence(SrvApiConsts.ReservedKeys.ROOT.getKey(), FVDIndex.class);
			ISrvSmartTranFactory.Helper.commit();
		} finally {
			server.leaveModeSystem();
		}
	}
	private static void checkChangeAdminPasswordRequest(Server server, ServletContext servletContext) {
		File pwdFile = new File(servletContext.getRealPath("/"),
				CHANGE_ADMIN_PASSWORD_FILE);
		String filePath = pwdFile.getAbsolutePath();
		// Nothing happens when the file is absent. When it is present, deletion is tried
		// afterwards whether or not the file held the key or could be read, so one request is
		// applied at most once.
		if (pwdFile.exists()) {
			Properties props = new Properties();
			String pwd;
			try {
				FileInputStream is = new FileInputStream(filePath);
				try {
					props.load(is);
					if (props.containsKey(CHANGE_ADMIN_PASSWORD_KEY)) {
						pwd = props.getProperty(CHANGE_ADMIN_PASSWORD_KEY);
						m_logger.trace("Changing admin password");
						server.enterModeSystem(IBasicServer.Mode.Running);
						
						try {
							IFileApi.IGeneral iGeneral = ApiStack.getInterface(IFileApi.IGeneral.class);
							iGeneral.updateFile(SrvApiConsts.ReservedKeys.ADMIN.getKey(),
									new Object[] { TUser.password.getName(), pwd });
							// The update is committed before system mode is left.
							SrvApiAlgs.getIServerTran().commit();
						} finally {
							server.leaveModeSystem();
						}
						m_logger.trace("Password changed");
					}
				} finally {
					is.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				// Read failures are only logged, and the file is still deleted; a missing file is
				// ignored because the existence check has just passed.
				m_logger.error(e);
			}
			if (!pwdFile.delete())
				m_logger.warn("Unable to remove admin password file " + filePath);
		}

	}
	/**
	 * Index creation runs first; if it throws, the exception propagates and the password step is
	 * skipped.
	 */
	public static void preInit(Server server, ServletContext servletContext) {
		initIndex(server);
		checkChangeAdminPasswordRequest(server, servletContext);
	}
	/**
	 * Returns the names of regular files directly inside the folder, without paths or
	 * subdirectories. An absent folder, a non-directory or any error gives an empty array.
	 */
	public static String[] getCustomizedFiles(ServletContext servletContext) {
		File customDir = new File(servletContext.getRealPath("/"),
				CUSTOMIZATION_FOLDER);
		try{
			List<String> names = new ArrayList<String>();
			if (customDir.exists() && customDir.isDirectory()){
				// A null from listFiles would throw here and fall into the catch, giving an empty
				// array.
				for (File file: customDir.listFiles()){
					if (file.exists() && file.isFile()){
						names.add(file.getName());
					} //if
				} //for
				return names.toArray(new String[names.size()]);
			}
		} catch (Throwable e){
			m_logger.error("Error reading customized files from <" + customDir.getAbsolutePath() + ">", e);
		}
		return new String[0];
	}
}

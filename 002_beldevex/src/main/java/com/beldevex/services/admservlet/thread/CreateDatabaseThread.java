/*
 * Creates a new database from a pool configuration on a separate thread and starts the server
 * services, optionally filling the database from a backup file. It builds a ServerInstance,
 * registers it and applies database modification when one is needed. On failure it records the
 * exception under ERROR_KEY, removes the ServerInstance.KEY attribute and deletes the pool.conf
 * file. In every case it sets BUSY_KEY to false. The configuration must be set before start.
 */
package com.beldevex.services.admservlet.thread;

import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.util.ServerInstance;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;

public class CreateDatabaseThread extends Thread {
	
	private Log m_log;
    private ServletContext m_context;
    private String m_restoreFromFile = null;
    private PoolConfiguration m_config;
	
    
    
	public PoolConfiguration getConfig() {
		return m_config;
	}
	public void setConfig(PoolConfiguration config) {
		m_config = config;
	}
	public void setRestoreFromFile(String restoreFromFile) {
		m_restoreFromFile = restoreFromFile;
	}
	public CreateDatabaseThread(Log log, ServletContext context) {
        super();
        m_log = log;
        m_context = context;
    }
	public void run(){
        m_log.debug("CreateDatabaseThread started");
        try {
        
            ServerInstance instance = new ServerInstance(m_context,m_config);
            instance.doRegistration();
            if(instance.isDbModificationNeeded())
                instance.doDbModification();
            // Null and empty both mean no restore.
            if(m_restoreFromFile!=null && !"".equals(m_restoreFromFile)){
                
                // The server is initialised and finalised once before the restore, with finit in a
                // finally block so it runs even if init throws. A fresh instance is then built and
                // registered for the restore itself.
                try {
                    instance.getServer().init();                    
                } finally{
                    instance.getServer().finit();
                }
                
                instance = new ServerInstance(m_context,m_config);
                instance.doRegistration();
                
                File backupFile = new File(m_restoreFromFile);
                PKEPBackupRestore impExt = instance.getServer().getExtensionPoint(PKEPBackupRestore.class);
                impExt.restore(backupFile);
                
                // Checked again after the restore, independent of the result of the first check.
                if(instance.isDbModificationNeeded())
                    instance.doDbModification();

            }
            
            instance.startServices();
            
            
            
        } catch (Exception e) {
            m_log.error(e);        
            m_context.setAttribute(AdminServiceImpl.ERROR_KEY, e);
            m_context.removeAttribute(ServerInstance.KEY);
            
            File confFile = new File(m_context.getRealPath("/"), "WEB-INF/conf/pool.conf");
            confFile.delete();
        }finally{
            m_context.setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(false));
            m_log.debug("CreateDatabaseThread finished");            
        }
        
    }
	

}

/*
 * Runs a database backup on a separate thread while the server's services are stopped, sharing
 * state with the admin service through servlet context attributes. It clears ERROR_KEY on start,
 * stores any failure there, and always sets BUSY_KEY to false when it ends. The destination file
 * must be set before start. The folder holding the backup is also saved as the backup folder
 * setting.
 */
package com.beldevex.services.admservlet.thread;

import com.beldevex.cfg.AppSettings;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.util.ServerInstance;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;

public class BackupDatabaseThread extends Thread {

    private Log m_log;
    private ServletContext m_context;
    private String m_destinationFile;

    public String getDestinationFile() {
        return m_destinationFile;
    }

    public void setDestinationFile(String m_destinationFile) {
        this.m_destinationFile = m_destinationFile;
    }

    public BackupDatabaseThread(Log log, ServletContext context) {
        super();
        m_log = log;
        m_context = context;
    }

    public void run(){
        m_log.debug("BackupDatabaseThread started");
        m_context.setAttribute(AdminServiceImpl.ERROR_KEY, null);

        ServerInstance instance = (ServerInstance)m_context.getAttribute(ServerInstance.KEY);            	            
        try{
            ServerInstance.stopServices(m_context);

            File destinationFile = new File(m_destinationFile);
            File parent = destinationFile.getParentFile();
            // A bare file name such as backup.dat has no parent, so the setting is saved as empty;
            // for /data/bk/backup.dat it becomes /data/bk.
            if(parent!=null){
                if(!parent.exists())
                    parent.mkdirs();
                AppSettings.setSetting(m_log, m_context, AppSettings.BACKUPFOLDER, parent.getAbsolutePath());
            }else{
                AppSettings.setSetting(m_log, m_context, AppSettings.BACKUPFOLDER, "");
            }
            AppSettings.saveSettings(m_log, m_context);

            PKEPBackupRestore backupRestore = instance.getServer()
                    .getExtensionPoint(PKEPBackupRestore.class);
            backupRestore.backup(destinationFile);
        } catch(Exception e){
            m_log.error(e, e);
            m_context.setAttribute(AdminServiceImpl.ERROR_KEY, e);
        } finally {

            // Services are restarted even when the backup failed. A restart error is stored only
            // if no earlier error was recorded, so the first failure is the one kept.
            try {
                instance.startServices();
            } catch (Exception e) {
                if (m_context.getAttribute(AdminServiceImpl.ERROR_KEY) == null)
                    m_context.setAttribute(AdminServiceImpl.ERROR_KEY, e);
                m_log.error(e, e);
            }


            m_context.setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(false));
            m_log.debug("BackupDatabaseThread finished");            
        }
    }
}

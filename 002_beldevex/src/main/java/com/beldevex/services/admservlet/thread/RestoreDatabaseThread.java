/*
 * Restores the database from a backup file on a separate thread, using the ServerInstance stored
 * in the servlet context. It stops services, runs the restore through the backup and restore
 * extension point, then starts services again. Failures are logged and stored under ERROR_KEY, and
 * BUSY_KEY is set to false in every case. The source file must be set before start.
 */
package com.beldevex.services.admservlet.thread;

import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.util.ServerInstance;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;

public class RestoreDatabaseThread extends Thread {

    private Log m_log;
    private ServletContext m_context;
    private String m_sourceFile;

    public String getSourceFile() {
        return m_sourceFile;
    }

    public void setSourceFile(String m_sourceFile) {
        this.m_sourceFile = m_sourceFile;
    }

    public RestoreDatabaseThread(Log log, ServletContext context) {
        super();
        m_log = log;
        m_context = context;
    }

    public void run(){
        m_log.debug("RestoreDatabaseThread started");
        try {

            ServerInstance instance = (ServerInstance)m_context.getAttribute(ServerInstance.KEY);
            ServerInstance.stopServices(m_context);

            File backupFile = new File(m_sourceFile);
            PKEPBackupRestore backupRestore = instance.getServer()
                    .getExtensionPoint(PKEPBackupRestore.class);
            backupRestore.restore(backupFile);

            // Reached only if the restore succeeds; after a failure the services stay stopped.
            instance.startServices();

        } catch (Exception e) {
            m_log.error(e, e);
            m_context.setAttribute(AdminServiceImpl.ERROR_KEY, e);
        }finally{
            m_context.setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(false));
            m_log.debug("RestoreDatabaseThread finished");
        }

    }

}

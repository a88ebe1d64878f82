/*
 * Brings the database of the ServerInstance stored in the servlet context up to the current build
 * on a separate thread, then starts services. It clears ERROR_KEY and sets BUSY_KEY itself, checks
 * the license, registers the instance if needed and applies database modification when required.
 * Any failure, including a license refusal, is logged and stored under ERROR_KEY, and BUSY_KEY
 * returns to false.
 */
package com.beldevex.services.admservlet.thread;

import com.beldevex.server.srvapi.license.LicenseHelper;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.util.ServerInstance;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;

public class UpdateDatabaseThread extends Thread {

    private Log m_log;
    private ServletContext m_context;
    
    public UpdateDatabaseThread(Log log, ServletContext context) {
        super();
        m_log = log;
        m_context = context;
    }
    
    private void checkLicenseAllowed(ServerInstance instance) {
        // Passes the license expiry and a fixed string constant to LicenseHelper.isUpgradeAllowed.
        // A refusal throws a RuntimeException, which run catches like any other error.
        if (!LicenseHelper.isUpgradeAllowed(instance.getServer().getLicenseInfo().getExpired(), "20140730" ))
            throw new RuntimeException("Your license doesn't allow using this build on your database. You must downgrade or extend your license");

    }

    public void run(){
        m_context.removeAttribute(AdminServiceImpl.ERROR_KEY);
        m_context.setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(true));
        
        m_log.debug("UpdateDatabaseThread started");
        try {
            
            ServerInstance instance = (ServerInstance)m_context.getAttribute(ServerInstance.KEY);            
            
            checkLicenseAllowed(instance);
            
            if (!instance.isRegistered())
                instance.doRegistration();                
            if (instance.isDbModificationNeeded()) 
                instance.doDbModification();
            
            instance.startServices();
            
        } catch (Exception e) {
            m_log.error(e, e);
            m_context.setAttribute(AdminServiceImpl.ERROR_KEY, e);
        }finally{
            m_context.setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(false)); 
            m_log.debug("UpdateDatabaseThread finished");
        }
        
    }
}

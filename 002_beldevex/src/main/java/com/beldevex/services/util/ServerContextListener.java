/*
 * Servlet lifecycle listener that starts and stops the server. On start it configures log4j from
 * WEB-INF, reads the pool configuration, and registers the instance if needed. It then either
 * starts services and waits for the mailer service, or hands off to an UpdateDatabaseThread when
 * the database needs changes. On shutdown it stops services only if the context holds an attribute
 * under ServerInstance.KEY.
 */
package com.beldevex.services.util;

import com.beldevex.cfg.PoolConfigurationReader;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.services.admservlet.thread.UpdateDatabaseThread;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class ServerContextListener implements ServletContextListener {
    /**
     * Assigned in contextInitialized and used by contextDestroyed, which therefore depends on
     * initialization having run first.
     */
    private Log m_logger;

    public void contextDestroyed(ServletContextEvent sce) {
        m_logger.debug("->contextDestroyed");
        try {
            ServletContext context = sce.getServletContext();
            // A missing attribute means there is no running instance to stop, so shutdown only
            // logs.
            if (context.getAttribute(ServerInstance.KEY) != null)
                ServerInstance.stopServices(sce.getServletContext());
        } catch (GwtServerException ex) {
            // Checked failures while stopping are rethrown unchecked, after the finally block has
            // logged the exit.
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
           throw new RuntimeException(ex);
        } finally {
            m_logger.debug("<-contextDestroyed");
        }
    }

    public void contextInitialized(ServletContextEvent sce) {
    	
    	// Log4j is configured before the logger is obtained, so the first debug call already uses
    	// the webapp's properties.
    	String logFile = sce.getServletContext().getRealPath("/WEB-INF/log4j.properties");
    	PropertyConfigurator.configure(logFile);
    	
        ServletContext context = sce.getServletContext();

        m_logger = LogFactory.getLog(ServerContextListener.class);
        m_logger.debug("->contextInitialized");
        try {
            PoolConfiguration pc = PoolConfigurationReader.read(new File(context.getRealPath("/"), "WEB-INF/conf/pool.conf").getAbsolutePath());
            // A null configuration skips all server setup, and the method still returns normally.
            if (pc != null) {
                ServerInstance serverInstance = new ServerInstance(context, pc);
                if (!serverInstance.isRegistered()) {
                    serverInstance.doRegistration();
                }
                // Blocks startup until service 602 reports RUNNING, or can no longer get there.
                if (!serverInstance.isDbModificationNeeded()) {
                	serverInstance.startServices();
                	// wait until service 602 is running; it never will once the service manager has
                	// stopped, or runs (so has started its subservices) while 602 is stopped
                	while(serverInstance.getServer().queryServiceState(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey()) != IService.State.RUNNING) {
                		IService.State manager = serverInstance.getServer().queryServiceState(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey());
                		// The loop gives up when the manager has stopped, or when it is running
                		// while the mailer is stopped. Because && binds tighter than ||, the
                		// RUNNING test is paired with the mailer check.
                		if (manager == IService.State.STOPPED || manager == IService.State.RUNNING
                				&& serverInstance.getServer().queryServiceState(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey()) == IService.State.STOPPED) {
                			m_logger.error("Service " + SrvApiConsts.ReservedKeys.SRV_MAILER.getKey() + " did not start");
                			break;
                		}
                		// Polls every millisecond with no time limit, so startup blocks until one
                		// of the exits above is reached.
                		Thread.sleep(1);
                	}
                } else
                    new UpdateDatabaseThread(m_logger, context).start();
            }
        } catch (Exception ex) {
        	// Any exception is logged and swallowed, so the webapp still deploys even when server
        	// startup fails.
        	m_logger.error("Error", ex);
        } finally{
            m_logger.debug("<-contextInitialized");
        }
    }
}

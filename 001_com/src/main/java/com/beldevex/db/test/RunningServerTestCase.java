/*
 * Keeps the server in Running mode for each test, with the test thread registered with the thread
 * watcher between setUp and tearDown.
 */
package com.beldevex.db.test;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.utils.ApiStack;

abstract public class RunningServerTestCase extends ServerTestCase {

    protected void enterMode()
    {
        m_server.enterMode(IBasicServer.Mode.Running);
        IThrdWatcherRegistrator twr = (IThrdWatcherRegistrator) ApiStack.getInterface(IThrdWatcherRegistrator.class);
        twr.registerThread(Thread.currentThread(), null);
    }
    
    /**
     * Does nothing when no IBasicServer is on the API stack. Otherwise it commits if asked, then
     * undoes enterMode in reverse order; tearDown passes false, so open test work is not committed
     * here.
     */
    protected void leaveMode(boolean commit)
    {
        if(null != ApiStack.queryInterface(IBasicServer.class)){
            if(commit)
                ISrvSmartTranFactory.Helper.commitAndStartTran();
            IThrdWatcherRegistrator twr = (IThrdWatcherRegistrator) ApiStack.getInterface(IThrdWatcherRegistrator.class);
            twr.unregisterThread(Thread.currentThread());
            m_server.leaveMode();
        }
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        enterMode();
    }

    @Override
    protected void tearDown() throws Exception {
        leaveMode(false);
        super.tearDown();
    }

}

/*
 * Brings up the server's background services for a test. setUp empties the six service queues,
 * starts the services and waits until those queues drain before pushing the admin user. tearDown
 * commits the test's work, waits for the queues again, then pops the user and stops the services.
 */
package com.beldevex.db.test;

import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ICheckInterrupted;

/**
 * This base test class engage all private services of the server and wait them 
 * to process
 *
 */
public class ServerAssembledTest extends QuickServerTest {
    void cleanQueues(){
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_ACTORS_NOTIFICATION.getKey());
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_BLOB_COMPRESSOR.getKey());
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_FEEDER.getKey());
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_TREE_MODIFIER.getKey());
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
        IDbQueueFactory.Helper.cleanQueue(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        trace(">> starting services");
        cleanQueues();
        getServer().startServices();
        trace("<< starting services");
        trace(">> waitForEmptyQueues");
        try {
            // If the queues do not drain, the services and the parent setup are undone here before
            // rethrowing, so a failed setUp leaves no services running.
            waitForEmptyQueues();
        } catch (RuntimeException e) {
            getServer().stopServicesAndWait();
            super.tearDown();
            throw e;
        }
        trace("<< waitForEmptyQueues");
        // Admin is pushed last. tearDown pops it after waiting for the queues to drain again.
        ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
    }
    
    /**
     * Polls the head of the queue every 200 ms until it is empty, committing and starting a new
     * transaction after each sleep so the next peek runs in a fresh transaction. Any error
     * restarts the polling; the fourth error is wrapped in a RuntimeException and thrown. There is
     * no overall time limit.
     */
    protected void waitForEmptyQueue(long queueId){
        IDbQueueFactory qf = (IDbQueueFactory)ApiStack.getInterface(IDbQueueFactory.class);
        IDbQueue dbq = qf.getDbQueue(queueId);

        int errCnt = 0;
        
        while(true){
            try{
                while(null != dbq.peek(0)){
                    trace("wait for queue "+queueId);
                    ICheckInterrupted.Helper.sleep(200);
                    commitAndStartTran();
                }
                break;
            }catch (Throwable t) {
                errCnt += 1;
                trace(t);
                if(errCnt > 3){
                    throw new RuntimeException(t);
                }
            }
        }
    }
    
    /**
     * Queues are waited on one after another, each only until it is empty at the moment it is
     * checked.
     */
    protected void waitForEmptyQueues() {
        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_BLOB_COMPRESSOR.getKey());

        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_ACTORS_NOTIFICATION.getKey());
        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_FEEDER.getKey());
        waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_TREE_MODIFIER.getKey());
    }

    @Override
    protected void tearDown() throws Exception {
        // Work queued by the test finishes before the admin user is popped and the services are
        // stopped; the test's changes reach the queues when its transaction commits.
        try {
            commitAndStartTran();
            waitForEmptyQueues();
        } finally {
            ICurrentUser.Helper.popUser();
            // These run in finally so a failed wait still pops the admin user and stops the
            // services.
            getServer().stopServicesAndWait();
            super.tearDown();
        }
    }

    
    
}

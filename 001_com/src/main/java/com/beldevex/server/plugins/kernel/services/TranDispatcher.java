/*
 * Routes queued items to downstream service queues. A TransactionData item is put on the
 * blob-compressor, actors-notification and calendar queues, and a PKMsgPostTransaction is then
 * published. Both TransactionData and FlatViewTreeModification items are also forwarded to the
 * flat-view feeder queue. Items of any other type are ignored.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.IMessageBus;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.PKMsgPostTransaction;
import com.beldevex.server.srvapi.flatviews.FlatViewTreeModification;
import com.beldevex.utils.ApiStack;

import java.io.Serializable;

public class TranDispatcher extends QueuedService {

	public TranDispatcher() {
		super(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
	}

    public void doCycle() throws Throwable 
    {
        // The same data object goes to the three queues in a fixed order, and the message is
        // published only after all three puts. If a put throws, the later queues, the message and
        // the feeder step are all skipped.
        if (this.m_item instanceof TransactionData)
        {
            
            TransactionData data = (TransactionData) this.m_item;
            IDbQueueFactory qf = (IDbQueueFactory) ApiStack.getInterface(IDbQueueFactory.class);
            IDbQueue queue =  qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_BLOB_COMPRESSOR.getKey());
            queue.put(data);
            
            queue =  qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_ACTORS_NOTIFICATION.getKey());
            queue.put(data);
            
            queue =  qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_CALENDAR_SERVICE.getKey());
            queue.put(data);

            IMessageBus mb = (IMessageBus) ApiStack.getInterface(IMessageBus.class);
            mb.publish(new PKMsgPostTransaction(data));
        }
        
        // Transaction data passes both checks, so it reaches the feeder last. The cast relies on
        // both accepted types being Serializable; otherwise it throws ClassCastException.
        if ((this.m_item instanceof FlatViewTreeModification) || (this.m_item instanceof TransactionData))
        {
            IDbQueueFactory qf = (IDbQueueFactory) ApiStack.getInterface(IDbQueueFactory.class);
            IDbQueue queue =  qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_FEEDER.getKey());
            queue.put((Serializable) this.m_item);
        }
    }

}

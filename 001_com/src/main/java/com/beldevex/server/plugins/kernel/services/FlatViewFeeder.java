/*
 * Routes queued items by type. A TransactionData item is first processed by the history operation
 * logic, and then each of its file ids is fed to the flat views manager. A
 * FlatViewTreeModification is forwarded unchanged to the flat view tree modifier queue. Items of
 * any other type are ignored.
 */
package com.beldevex.server.plugins.kernel.services;

import com.evtanix.history.THistOp;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.flatviews.FlatViewTreeModification;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.utils.ApiStack;

import java.io.Serializable;

public class FlatViewFeeder extends QueuedService {

    public FlatViewFeeder() {
        super(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_FEEDER.getKey());
    }

    @Override
    public void doCycle() throws Throwable {
 
        IFlatViewsManager mgr = (IFlatViewsManager)ApiStack.getInterface(IFlatViewsManager.class);
        
        if(m_item instanceof TransactionData){
            
            TransactionData data = (TransactionData) m_item;
         
            THistOp.BL log = new THistOp.BL();
            // History processing runs before any flat view is fed for these rows.
            log.processRecord(data, null);
            
            // Each key of the transaction map is fed once, so a file changed in several fields is
            // still fed a single time.
            for(Long id : data.keySet())
                mgr.feed(id);
            
        }
        
        
       // The reserved tree modifier key is cast to long for getDbQueue, and the item goes to the
       // queue that FlatViewTreeModifier reads.
       if(m_item instanceof FlatViewTreeModification){
            IDbQueueFactory qf = (IDbQueueFactory)ApiStack.getInterface(IDbQueueFactory.class);
            IDbQueue queue = qf.getDbQueue((long) SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_TREE_MODIFIER.getKey());
            
            queue.put((Serializable) m_item);
 
        }
         
        

    }

}

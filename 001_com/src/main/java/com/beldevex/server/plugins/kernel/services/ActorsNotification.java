/*
 * Turns a queued transaction into notification mails. For each row, it asks the notifications
 * extension point for a row processor and puts every message that processor builds onto the mailer
 * queue.
 */
package com.beldevex.server.plugins.kernel.services;

import com.evtanix.n10n.N10nRowProcessor;
import com.evtanix.n10n.PKEPNotifications;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiStack;

public class ActorsNotification extends QueuedService {
    public ActorsNotification() {
        super(SrvApiConsts.ReservedKeys.SRV_ACTORS_NOTIFICATION.getKey());
    }

    @Override
    public void doCycle() throws Throwable {
        IDbQueue queueMail = IDbQueueFactory.Helper.getQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
        
        IBasicServer srv = (IBasicServer) ApiStack.getInterface(IBasicServer.class);
        PKEPNotifications nns = (PKEPNotifications) srv.getExtensionPoint(PKEPNotifications.class);
        
        // The queued item is expected to be TransactionData. Any other type fails this cast, and
        // the cycle throws.
        TransactionData td = (TransactionData) m_item;
        for(TransactionData.Row row : td.values()) {
            N10nRowProcessor rp = nns.createRowProcessor(td, row);
            // A null processor means the extension point has nothing to send for this row, so the
            // row is skipped.
            if(null != rp) {
                for(Mailer.UTF8SimpleMessage msg :rp.buildMessagesList()) {
                    queueMail.put(msg);
                }
            }
        }

}
}

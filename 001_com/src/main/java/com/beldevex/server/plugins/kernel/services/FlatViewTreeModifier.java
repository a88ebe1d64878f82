/*
 * Reads the reserved flat view tree modifier queue, which FlatViewFeeder fills. Each cycle casts
 * the current item to FlatViewTreeModification.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.flatviews.FlatViewTreeModification;

public class FlatViewTreeModifier extends QueuedService {


    public FlatViewTreeModifier() {
        super(SrvApiConsts.ReservedKeys.SRV_FLAT_VIEW_TREE_MODIFIER.getKey());
    }

    @Override
    public void doCycle() throws Throwable {
        
        // The modification is taken from the queue but not applied
        FlatViewTreeModification mod = (FlatViewTreeModification)m_item;

      
        
    }

}

/*
 * Base type for choosing an actor, with two empty subclasses, CurrentUser and Creator, that carry
 * only the inherited flag, which is false unless set.
 */
package com.evtanix.wfp.intf;

public class WFPActorSelector {
    
    static public class CurrentUser extends WFPActorSelector{
        
    }
    
    static public class Creator extends WFPActorSelector{
        
    }
    
    private boolean m_onlyIfNotSpecifiedAlready;
    
    public void setOnlyIfNotSpecifiedAlready(boolean value) {
        m_onlyIfNotSpecifiedAlready = value;
    }
    
    public boolean isOnlyIfNotSpecifiedAlready() {
        return m_onlyIfNotSpecifiedAlready;
    }
}

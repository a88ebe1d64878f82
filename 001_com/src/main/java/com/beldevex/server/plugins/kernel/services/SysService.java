/*
 * Base for system services that carry a numeric id and run under the system user. The user is
 * pushed after the base init and popped after the base finit.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.auth.ICurrentUser;

public class SysService extends Service implements Runnable {
    
    protected Long m_id;
    
    @Override
    public void init() 
    {
        super.init();
        ICurrentUser.Helper.pushSystem(); 
    }

    @Override
    public void finit() 
    {
        super.finit();
        ICurrentUser.Helper.popUser();
    }
    
    public void setId(Long id){
        m_id = id;
    }
    
    /**
     * Unboxes m_id, so this throws NullPointerException if setId was never called or was called
     * with null.
     */
    public long getId() {
        return m_id;
    }
    
}

/*
 * Extends the running test server setup by making the reserved admin key the current user and
 * taking the file API's general and meta interfaces from the API stack for subclass tests.
 */
package com.beldevex.db.test;

import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class QuickServerAdminTestCase extends QuickServerTest {
    /** @deprecated just for migration use gen */
    @Deprecated
    protected IFileApi.IGeneral m_gen;
    protected IFileApi.IGeneral gen;
    protected IFileApi.IMeta meta;

    protected void setUp() throws Exception {
        super.setUp();
        ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
        m_gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        gen = m_gen;
        meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
    }
    
    /**
     * The admin user is popped before the parent teardown, the reverse of setUp's order.
     */
    protected void tearDown() throws Exception {
        ICurrentUser.Helper.popUser();
        super.tearDown();
    }

}

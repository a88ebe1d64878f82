/*
 * Gives tests static helpers that create records in the running test server: files of a given
 * filetype, users and access control entries, plus a trace dump of a tabular response. File
 * creation builds a VObject from named fields and sends it as a modification request under a
 * placeholder id, then reads the real id from the response.
 */
package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;

public class QuickServerTest extends RunningServerTestCase {
    protected static Class TEST_CLS = FTFolder.class;

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    protected void setUp() throws Exception {
        super.setUp();
    }

    public static long createFileT(long id, Class ft, String name)
    {
        return createFileT(id, ft, new NamedVar[]{new NamedVar(TFile.name.getName(), name )}
            );
    }

    /**
     * For classifier filetypes a supplied name is also copied into the key field; without a name
     * no key is set. The real id is the value the response's id map holds for the placeholder
     * "new:1".
     */
    public static long createFileT(long id, AuthScheme sch, Class ftCls, NamedVar[] fields)
    {
        VObject vo = new VObject(null,fields);
        IFiletype ft = Helper.getFiletype(ftCls);
        // for filetypes with flag 4 or 8 the name is also stored as the key
        if((ft.containsFlag(IFiletype.FF_CLASSIFIER) || ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)) &&
                vo.getProps().containsKey(TFile.name.getName()))
            vo.getProps().put(TFileKey.key.getName(), vo.getProp(TFile.name.getName()));
        
        return (Long) modificationRequest(id, sch , "new:1", ftCls.getName(), vo).getIdMap().get("new:1");
    }

    public static long createFileT(long id, Class ftCls, NamedVar[] fields)
    {
        return createFileT(id, null/*authenticate*/, ftCls, fields);
    }

    public static long createUser(String name, String pwd, String email)
    {
        return insertUser(SrvApiConsts.ReservedKeys.ROOT.getKey(), name, pwd, email, true);
    }

    /**
     * Pushes the reserved system key onto the user stack only for the creation; the pop in finally
     * keeps the stack balanced even when creation throws. The name is stored as both file name and
     * key, with the internal authenticator.
     */
    public static long createUser_Sys(long parentId, String name, String pwd, String email)
    {
        SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
        try{
            return Helper.createFile(parentId, FTUser.class, new NamedVar[]{
                    new NamedVar(TFile.name.getName(), name),
                    new NamedVar(TUser.password.getName(), pwd),
                    new NamedVar(TUser.email.getName(), email),
                    new NamedVar(TUser.authenticator.getName(), SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey()),
                    new NamedVar(TFileKey.key.getName(), name),
                    });
        }finally{
            SrvApiAlgs.getICurrentUser().getUserStack().popUser();
        }
    }

    /**
     * Grants on one resource for one access type; each ACVal names a principal and its grant type.
     */
    static public class AC
    {
        private long m_rsId;
        private Consts.AccessType m_acType;
        private ACVal[] m_vals;
        public AC(long rsId,Consts.AccessType acType, ACVal[] vals){
            m_rsId = rsId;
            m_acType = acType;
            m_vals = vals;
        }

    }
    static public class ACVal
    {
        private long m_principal;
        private Consts.GrantType m_gt;
        public ACVal(long principalId,Consts.GrantType gt){
            m_principal = principalId;
            m_gt = gt;
        }

    }
    /**
     * Creates one access control record per pair of AC and ACVal, all under testId; e.g. two ACs
     * with three values each yield six records. The created ids are discarded.
     */
    protected static void createIACL(long testId,AC[] acs)
    {
        for(AC ac:acs)
            for(ACVal val:ac.m_vals)
                createIACL(testId, val.m_principal, ac.m_rsId, ac.m_acType, val.m_gt);
    }

    protected static long createIACL(long parentId,Long userId, long ObjId, Consts.AccessType acc, Consts.GrantType grant)
    {
        // Access and grant types are stored as enum ordinals, so reordering either enum's
        // constants changes which stored values they match.
        return createFileT(parentId, FTIACL.class, new NamedVar[]{
                new NamedVar(TIACL.principal_id.getName(), userId),
                new NamedVar(TIACL.resource_id.getName(), ObjId),
                new NamedVar(TIACL.access_type.getName(), acc.ordinal()),
                new NamedVar(TIACL.grant_type.getName(), grant.ordinal()),
        });
    }

 
    /**
     * Values are read row by row, one column count at a time: columns a and b with values 1,2,3,4
     * give rows 1 2 and 3 4, each cell padded to 15 characters. The value count must be a multiple
     * of the column count, or the last row reads past the list.
     */
    static public void outResponse(LongListResponse res)
    {
        StringBuffer buf = new StringBuffer();
        for(String colName : res.colNames())
            buf.append(String.format("%15s", colName));
        
        buf.append('\n');
            
        for(int i =0; i<res.values().size(); ){
            for(int j = 0; j<res.colNames().size(); j++)
                buf.append(String.format("%15s", res.values().get(i+j)));
            i+=res.colNames().size();
            buf.append('\n');
        }
        
        
        ApiAlgs.getLog(QuickServerTest.class).trace("\n"+buf.toString());
        
    }
}

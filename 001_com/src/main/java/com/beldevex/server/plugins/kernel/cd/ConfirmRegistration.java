/*
 * Confirms a pending registration request. A view request names the registration request as its
 * parent and carries a salt as its first argument. getRealSalt reads that request's rrsalt under
 * the SYSTEM identity, and only while userCreated is still 0. On a match, confirm sets userCreated
 * to 1, again as SYSTEM. Any mismatch throws EInvalidCofirmationData, and the dataset adds no
 * rows, exposing only a write-denied dummy column.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

public class ConfirmRegistration extends DBOCustomDataset {
    public static class Table extends TableDef{
        
    }
    /**
     * Placeholder column so the dataset has a column at all; it is write-denied and gets no value,
     * since no rows are produced.
     */
    public static final FTF_SMALLINT f_dummy = new FTF_SMALLINT("dummy");

    static {
    	f_dummy.setIsWriteDenied(true);
    }
    public ConfirmRegistration() {
        addColumn(Table.class, f_dummy);
        
        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
                .end();
    }

    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req,
            CustomDataset.RawResponse res) {
        
        String salt = (String) req.getArgs().get(0);
        
        Long parentId = req.getParentId();
        // When getRealSalt returns null (unknown id or an already confirmed request),
        // salt.equals(null) is false, so the request falls to the exception.
        if (null != parentId && salt.equals(getRealSalt(req.getParentId()))) {
            confirm(parentId);
        } else {
            throw new EFiles.EInvalidCofirmationData();
        }

    }

    private void confirm(long id) {
        // SYSTEM is pushed as both user id and SID; the finally pops it even if updateFile throws,
        // so the caller's identity is restored.
        ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.SYSTEM.getKey(), SrvApiConsts.ReservedKeys.SYSTEM.getKey());
        try {
            IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
            gen.updateFile(id, FTProjectRoot.FTRegistrationRequest.userCreated, 1);
        } finally {
            ICurrentUser.Helper.popUser();
        }
    }

    /**
     * Looks up rrsalt for the given registration request id under the root, returning null when no
     * unconfirmed request matches.
     */
    private String getRealSalt(long parentId) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        
        CollectionViewRequest req = new CollectionViewRequest();
        req.setParentId(SrvApiConsts.ReservedKeys.ROOT.getKey());
        req.setTarget(FTProjectRoot.FTRegistrationRequest.class.getName());
        req.getColumns().add(FTProjectRoot.FTRegistrationRequest.rrsalt.getName());
        req.getWhere().put(TFile.id.getName(), parentId);
        // Filtering on userCreated = 0 makes a second confirmation of the same request fail the
        // salt check.
        req.getWhere().put(FTProjectRoot.FTRegistrationRequest.userCreated.getName(), 0);
        
        ICurrentUser iCurrentUser = SrvApiAlgs.getICurrentUser();
        iCurrentUser.getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
        
        LongListResponse res;
        try {
            res = (LongListResponse) gen.view(req);
        } finally {
            SrvApiAlgs.getICurrentUser().getUserStack().popUser();
        }
        // Only rrsalt was requested, so the first value is that column of the single matching row.
        return (String) (res.values().isEmpty() ? null : res.values().get(0));
    }

}

/*
 * Moves several record collections from the system-data node to root: groups, group memberships,
 * reports, issue results and issue subtypes, together with the admin's Administrators membership
 * and the ACL entries that allow READ to Administrators. Afterwards it deactivates Everyone's READ
 * grants on system data for the report filetype and four FTFile fields, and one group membership
 * under root. Each move is expressed as a new FTMove file, created under root, that names the
 * record id and its old and new parents. The records are found with Helper.getFileId and
 * getFileIds by parent node, filetype and field/value pairs. moveCollection, moveIACL and
 * deactivateIACL wrap those lookups.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upg_120516_ClassifiersToRoot extends DataPreparationProcedure {

    @Override
    public void run() throws Exception {
        // This IGeneral instance serves only run's own calls; each helper method fetches its own
        // from ApiStack.
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        
        // Moving the admin's membership in the Administrators group from system data to root
        gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTMove.class, FTMove.recordId, 
                Helper.getFileId(gen, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), 
                        FTUserMembership.class, 
                        TUserMembership.group_id, SrvApiConsts.Groups.Administrators.id,  
                        TUserMembership.member_id, SrvApiConsts.ReservedKeys.ADMIN.getKey()), 
                FTMove.newParentId, SrvApiConsts.ReservedKeys.ROOT.getKey(), 
                FTMove.oldParentId, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey());
        
        
        // No field/value pairs are given here, so every record of the filetype under system data
        // is moved. FTUserMembership is not moved as a collection; only the admin entry above is.
        moveCollection(FTGroup.class, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey());
        moveCollection(FTGroupMembership.class, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey());
        moveCollection(FTReport.class, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey());
        moveCollection(FTIssueResult.class, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey());
        moveCollection(FTIssueSubtype.class, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey());

        // Only ACL entries that allow READ to Administrators move; entries with other access
        // types, grant types or principals stay on system data.
        moveIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.ReservedKeys.ROOT.getKey(), Consts.AccessType.READ , SrvApiConsts.Groups.Administrators.id);
        
        // Each of these five calls locates one ACL entry on system data that allows READ to
        // Everyone and deactivates it. The resources are the report filetype and FTFile's id,
        // parent_id, name and descr fields.
        deactivateIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), Consts.AccessType.READ, Consts.GrantType.ALLOW, Helper.getFiletypeId(FTReport.class), SrvApiConsts.Groups.Everyone.id);
        deactivateIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), Consts.AccessType.READ, Consts.GrantType.ALLOW, Helper.getFieldId(FTFile.class, TFile.id.getName()), SrvApiConsts.Groups.Everyone.id);
        deactivateIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), Consts.AccessType.READ, Consts.GrantType.ALLOW, Helper.getFieldId(FTFile.class, TFile.parent_id.getName()), SrvApiConsts.Groups.Everyone.id);
        deactivateIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), Consts.AccessType.READ, Consts.GrantType.ALLOW, Helper.getFieldId(FTFile.class, TFile.name.getName()), SrvApiConsts.Groups.Everyone.id);
        deactivateIACL(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), Consts.AccessType.READ, Consts.GrantType.ALLOW, Helper.getFieldId(FTFile.class, TFile.descr.getName()), SrvApiConsts.Groups.Everyone.id);
        
        // Deactivates, under root, the membership record whose group is WorkflowReaders and whose
        // member is ProjectReaders.
        DPPHelper.deactivateFile(gen, Helper.getFileId(gen, 
                SrvApiConsts.ReservedKeys.ROOT.getKey(), 
                FTGroupMembership.class, 
                TGroupMembership.group_id, SrvApiConsts.Groups.WorkflowReaders.id,
                TGroupMembership.member_id, SrvApiConsts.Groups.ProjectReaders.id));
    }
    
    
    /**
     * Matches access type and grant type by their enum ordinals, so the order of the
     * Consts.AccessType and GrantType constants must agree with the stored values. rsId is a boxed
     * Long because it comes straight from the Helper id lookups.
     */
    private void deactivateIACL(long node, Consts.AccessType acc, Consts.GrantType gt, Long rsId, long prId){
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        DPPHelper.deactivateFile(gen, 
                Helper.getFileId(gen, 
                        node,
                        FTIACL.class,
                        TIACL.access_type, acc.ordinal(),
                        TIACL.grant_type, gt.ordinal(),
                        TIACL.resource_id, rsId,
                        TIACL.principal_id, prId));
    }

    /**
     * The grant type is fixed to ALLOW and the resource is not filtered, so matching entries for
     * every resource move.
     */
    private void moveIACL(long from, long to, Consts.AccessType acc, long principal){
        moveCollection(FTIACL.class, from, to, TIACL.access_type, acc.ordinal(), TIACL.grant_type, Consts.GrantType.ALLOW.ordinal(), TIACL.principal_id, principal);
    }

    /**
     * vals are field/value pairs handed unchanged to Helper.getFileIds. With none given, as in the
     * five calls from run, the lookup filters only by parent node and filetype.
     */
    private void moveCollection(Class<?> target, long from, long to, Object ...vals) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        // Every move record is created under root, whatever from and to are. A separate record is
        // created for each id found.
        for(Long id: Helper.getFileIds(gen, from, target, vals))
            gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTMove.class, FTMove.recordId, id, FTMove.newParentId, to, FTMove.oldParentId, from);
    }
}

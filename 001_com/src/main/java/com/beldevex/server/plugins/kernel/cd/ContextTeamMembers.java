/*
 * Builds a list of team members for a tree node. populateRawResponse runs as admin and reads the
 * groupKey and mode arguments. calcNodes picks the nodes to scan: in normal mode the parent and
 * its ancestors up to the first one the caller cannot read, in my-team mode the projects the
 * caller manages plus projects nested in them. calcRawMembers collects each node's members,
 * optionally filtered by group, keeping one entry per user. In my-team mode, removeNormalMembers
 * drops users already in the parent project by querying this same dataset. Each member is then
 * joined with user, file and contact rows from the flat cache.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc;
import com.beldevex.server.srvapi.ac.ResourceAccessQuery;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContextTeamMembers extends DBOCustomDataset {
    
    /**
     * When a request in MODE_MY_TEAM_MEMBERS carries this header, removeNormalMembers is skipped
     * and all managed-project members are returned.
     */
    public static final String HEADER_NEW_PROJECT = "com.beldevex.server.plugins.kernel.cd.ContextTeamMembers.Headers.newProject";

    /**
     * Selected by argument 1; any value other than these two makes calcNodes return an empty set,
     * so no rows are produced.
     */
    public static Integer MODE_NORMAL = 0; 
    public static Integer MODE_MY_TEAM_MEMBERS = 1;
    
    public static class Table extends TableDef {}
    
    public static final FTF_INT f_manager_level = new FTF_INT("manager_level");
    public static final FTF_NVARCHAR f_context_path = new FTF_NVARCHAR("context_path", 256);
    public static final FTF_NVARCHAR f_user_email = new FTF_NVARCHAR("user_email", 256);
    public static final FTF_FILETYPEREF f_project_id = new FTF_FILETYPEREF("project_id", FTFile.class.getName());
    public static final FTF_FILETYPEREF f_user_id = new FTF_FILETYPEREF("user_id", FTUser.class.getName());
    public static final FTF_FILETYPEREF f_group_id = new FTF_FILETYPEREF("group_id", FTGroup.class.getName());
    public static final FTF_INT f_access_level = new FTF_INT("access_level");
    public static final FTF_LONG f_user_to_project_id = new FTF_LONG("user_to_project_id");
    public static final FTF_NVARCHAR f_user_name = new FTF_NVARCHAR("user_name", 256);
    public static final FTF_INT f_user_is_active = new FTF_INT("user_is_active");
    
    public static final FTF_NVARCHAR f_skype = new FTF_NVARCHAR("skype");
    public static final FTF_NVARCHAR f_icq = new FTF_NVARCHAR("icq");
    public static final FTF_NVARCHAR f_phone = new FTF_NVARCHAR("phone");
    public static final FTF_NVARCHAR f_local_phone = new FTF_NVARCHAR("local_phone");
    public static final FTF_NVARCHAR f_mobile = new FTF_NVARCHAR("mobile");
    public static final FTF_CLOBWIKI f_descr = new FTF_CLOBWIKI("descr");
    public static final FTF_NVARCHAR f_office_number = new FTF_NVARCHAR("office_number");
    
    static {
        // Every column is filled by populateRawResponse rather than stored, so all of them are
        // made write-denied.
        f_manager_level.setIsWriteDenied(true);
        f_context_path.setIsWriteDenied(true);
        f_user_email.setIsWriteDenied(true);
        f_project_id.setIsWriteDenied(true);
        f_user_id.setIsWriteDenied(true);
        f_group_id.setIsWriteDenied(true);
        f_access_level.setIsWriteDenied(true);
        f_user_to_project_id.setIsWriteDenied(true);
        f_user_name.setIsWriteDenied(true);
        f_user_is_active.setIsWriteDenied(true);
        
        f_skype.setIsWriteDenied(true);
        f_icq.setIsWriteDenied(true);
        f_phone.setIsWriteDenied(true);
        f_local_phone.setIsWriteDenied(true);
        f_mobile.setIsWriteDenied(true);
        f_descr.setIsWriteDenied(true);
        f_office_number.setIsWriteDenied(true);
        
    }

    
    public ContextTeamMembers() {
        setDefaultTable(Table.class);
        
        addColumn(Table.class, f_manager_level).addAccess("item0", 
                    SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_context_path).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_user_email).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_project_id).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_user_id).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_group_id).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_access_level).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumn(Table.class, f_user_to_project_id).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        // Unlike the columns above, which everyone may read, user_name is readable only through
        // the project-readers group.
        addColumn(Table.class, f_user_name).addAccess("item0", 
                SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();

        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
            .drop("item0")
             .addAccess("item1", SrvApiConsts.ReservedKeys.GRP_TEAM_MEMBERS.getKey(), Consts.AccessType.READ)
                .drop("item1")
                .addAccess("item2", SrvApiConsts.ReservedKeys.GRP_CONNECTED_USERS.getKey(), Consts.AccessType.READ)
            .end()
                ;
        
        // The contact columns and user_is_active are added through addColumnForEveryone instead of
        // the explicit addColumn/addAccess pairs used above.
        addColumnForEveryone(f_skype);
        addColumnForEveryone(f_icq);
        addColumnForEveryone(f_phone);
        addColumnForEveryone(f_local_phone);
        addColumnForEveryone(f_mobile);
        addColumnForEveryone(f_descr);
        addColumnForEveryone(f_office_number);
        addColumnForEveryone(f_user_is_active);
    }
    
    /**
     * Returns ids of the projects the user manages, together with the projects nested in them.
     */
    Set<Long> calcUserOwnProjects(Long usrId) {
        // Sets make duplicates harmless, e.g. a managed project nested inside another managed
        // project is added only once.
        Set<Long> res = new HashSet<Long>();
        
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        List<Long> directUserProjects = new ArrayList<Long>();
        CollectionViewRequest cvr = new CollectionViewRequest();
        cvr.setParentId(usrId);
        cvr.setTargetClass(MyProjects.class);
        cvr.addColumn(MyProjects.f_user_to_project_id);
        cvr.addColumn(MyProjects.f_is_active);
        cvr.addColumn(MyProjects.f_project_id);
        cvr.addColumn(MyProjects.f_group_id);
        cvr.addColumn(MyProjects.f_manager_level);
        cvr.addColumn(MyProjects.f_project_name);

        // Lists the user's project memberships through the MyProjects dataset, with the user as
        // parent.
        LongListResponse llr = (LongListResponse) gen.view(cvr);
        
        for(int row=0; row<llr.getRowsNumber(); ++row) {
            Long projectId = (Long) llr.getCell(row, MyProjects.f_project_id);
            Long groupId = (Long) llr.getCell(row, MyProjects.f_group_id);
            Integer managerLevel = TFUtils.asInteger(llr.getCell(row, MyProjects.f_manager_level));
            
            // A row counts as managed when its group is the Manager group, or when its manager
            // level is at least MANAGER_LEVEL_DEFAULT. A null level with any other group is
            // excluded.
            boolean myProject = TFUtils.equals(Long.valueOf(SrvApiConsts.Groups.Manager.id), groupId);
            if (!myProject) {
                myProject = null != managerLevel && FTUserToProject.MANAGER_LEVEL_DEFAULT <= managerLevel;
            }
            if (myProject) {
                directUserProjects.add(projectId);
                res.add(projectId);
            }
        }
        
        // Second pass over directly managed projects: CDOutline under each project, restricted by
        // the Filetypes header to FTProject, adds the nested projects' ids from column 0 (f_id).
        for(Long projectId : directUserProjects) {
            CollectionViewRequest cvr1 = new CollectionViewRequest();
            cvr1.setParentId(projectId);
            cvr1.setTargetClass(CDOutline.class);
            cvr1.addColumn(CDOutline.f_id);
            List<Object> fts = new ArrayList<Object>();
            fts.add(FTProject.class.getName());
            cvr1.getHeaders().put("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Filetypes", fts);
            
            LongListResponse llr1 = (LongListResponse) gen.view(cvr1);
            for(int row=0; row<llr1.getRowsNumber(); ++row) {
                res.add((Long) llr1.getCell(row, 0));
            }
        }
            
        return res;
    }
    
    /**
     * Returns an insertion-ordered set; calcRawMembers relies on this order so the first node
     * listed wins when a user appears on several nodes.
     */
    Set<Long> calcNodes(CollectionViewRequest req, Integer mode) {
        Set<Long> res = new LinkedHashSet<Long>();
        if (MODE_NORMAL.equals(mode)) {
            IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
            IFileApi.IAccessControl ac = (IFileApi.IAccessControl) ApiStack.getInterface(IFileApi.IAccessControl.class);
            IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
            ResourceAccessQuery faq = new ResourceAccessQuery(meta.getFiletypeId(getClass().getName()),Consts.AccessType.READ);
            // take the SID of the user below the pushed one, then restore the stack
            ICurrentUser.UserStackItem si = ICurrentUser.Helper.popUser();
            Long sid = ICurrentUser.Helper.getCurrentUserSID();
            ICurrentUser.Helper.pushUser(si.getUserID(), si.getUserSID());
            
            // The parent is always included, even when the caller cannot read it.
            res.add(req.getParentId());
            
            // Walks up from the parent while the caller's SID has READ on this dataset's filetype
            // at p. It stops at the first node without access or when queryParentsInfo returns
            // null. Example: parent 7, whose parent is 3, whose parent is 1, with access on 7 and
            // 3 only, gives {7, 3}.
            for (Long p=req.getParentId(); ac.hasAccess(p, sid, faq); ) {
                res.add(p);
                IFileApi.ParentsInfo pi = gen.queryParentsInfo(p);
                if (null == pi)
                    break;
                p = pi.getParentFileId();
            }
        } else if (MODE_MY_TEAM_MEMBERS.equals(mode)) {
            // take the ID of the user below the pushed one, then restore the stack
            ICurrentUser.UserStackItem si = ICurrentUser.Helper.popUser();
            Long usrId = ICurrentUser.Helper.getCurrentUserID();
            ICurrentUser.Helper.pushUser(si.getUserID(), si.getUserSID());
            // Here the parent id is not used as a node; only the caller's managed projects are
            // scanned.
            res.addAll(calcUserOwnProjects(usrId));
        }
        return res;
    }

    /**
     * Keeps members whose group set contains the group with the given key. That set is the
     * expanded membership at the node's parent, plus direct membership at the node itself.
     */
    private List<IContextTeamMembersCalc.Member> filterByGroup(ITreeCache.ITreeNode node, List<IContextTeamMembersCalc.Member> members, String groupKey) {
        ArrayList<IContextTeamMembersCalc.Member> res = new ArrayList<IContextTeamMembersCalc.Member>();
        IFileApi.IAccessControl ac = (IFileApi.IAccessControl) ApiStack.getInterface(IFileApi.IAccessControl.class);
        Long grpId = ((IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class)).getIdByKey(FTGroup.class.getName(), groupKey);
        
        for(IContextTeamMembersCalc.Member mem : members) {
            // The parent node is read here, so the node passed in is expected to have one.
            Set<Long> membership = new HashSet<Long>(ac.getExpandedUserMembership(node.getParentNode().getNodeId(), mem.getUserId()));
            membership.addAll(ac.getDirectUserMembership(node.getNodeId(), mem.getUserId()));
            
            if (membership.contains(grpId)) {
                res.add(mem);
            }
        }
        return res;
    }
    
    /**
     * Nodes are visited in the set's order, and a user already seen is skipped, so the nearest
     * node in calcNodes order supplies each user's entry.
     */
    List<IContextTeamMembersCalc.Member> calcRawMembers(Set<Long> nodes, String groupKey) {
        List<IContextTeamMembersCalc.Member> res = new ArrayList<IContextTeamMembersCalc.Member>();
        Set<Long> userIds = new HashSet<Long>();
        
        for(Long node : nodes) {
            ITreeCache.ITreeNode tn = SrvApiAlgs.getITreeCache().getNode(node);
            IContextTeamMembersCalc tm = (IContextTeamMembersCalc) tn.getNodeItem(IContextTeamMembersCalc.class, 0L).getInterface();
            List<IContextTeamMembersCalc.Member> nodeMembers = tm.getMembers();
            if (null != groupKey) {
                nodeMembers = filterByGroup(tn, nodeMembers, groupKey);
            }
            // Each node's list is reversed before deduplication, so a later entry for a user in a
            // node's list wins over an earlier one. Example: a node listing user 5 as A then B
            // keeps B.
            ArrayList<IContextTeamMembersCalc.Member> membersReverted = new ArrayList<IContextTeamMembersCalc.Member>(nodeMembers);
            Collections.reverse(membersReverted);
            for(IContextTeamMembersCalc.Member mem: membersReverted) {
                if (!userIds.contains(mem.getUserId())) {
                    userIds.add(mem.getUserId());
                    res.add(mem);
                }
            }
        }
        
        return res;
    }
    
    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        // Admin is pushed so the lookups below run with full rights; calcNodes briefly pops it to
        // read the caller's own id or SID. The finally restores the caller.
        ICurrentUser.Helper.pushAdmin();
        try {
            // A null groupKey disables group filtering; mode falls back to MODE_NORMAL when not
            // given.
            String groupKey = (String) req.getArg(0, "groupKey", String.class, null);
            Integer mode = (Integer) req.getArg(1, "mode", Integer.class, MODE_NORMAL);
            
            // The order of these names must match the order of values passed to addRow below.
            res.res.setColNames(Arrays.asList(new String[]{
                    f_project_id.getName(),
                    f_user_id.getName(),
                    f_group_id.getName(),
                    f_manager_level.getName(),
                    f_context_path.getName(),
                    f_user_email.getName(),
                    f_access_level.getName(),
                    f_user_to_project_id.getName(),
                    f_user_name.getName(),
                    f_user_is_active.getName(),
                    
                    f_skype.getName(),
                    f_icq.getName(),
                    f_phone.getName(),
                    f_local_phone.getName(),
                    f_mobile.getName(),
                    f_descr.getName(),
                    f_office_number.getName(),
            }));
            
            Set<Long> nodes = calcNodes(req, mode);
            
            List<IContextTeamMembersCalc.Member> members = calcRawMembers(nodes, groupKey);
            
            // Managed-project members who already belong to the parent project are removed, unless
            // the new-project header is present.
            if(MODE_MY_TEAM_MEMBERS.equals(mode) && !req.getHeaders().containsKey(HEADER_NEW_PROJECT)) {
                members = removeNormalMembers(members, req.getParentId());
            }
            
            // The description field is fetched once so each user's raw descr value can be
            // converted with getResponseValue.
            IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
            IFiletype ft = meta.getFiletype(FTFile.class);
            IField fDescr = ft.getField(FTFile.f_descr.getName());
            IFlatCache fc = SrvApiAlgs.getIFlatCache();
            
            for(IContextTeamMembersCalc.Member mem : members) {
                // Each user's cached node supplies TUser (email), TFile (name, active flag, descr)
                // and the contacts table. The contacts row may be absent, in which case those
                // cells are null.
                ITreeCache.ITreeNode fcNode = fc.getNode(mem.getUserId());
                ITableRow tabRow = (ITableRow) fcNode.getNodeItem(ITableRow.class, TUser.class.getName()).getInterface();
                ITableRow tFileTabRow = (ITableRow) fcNode.getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
                ITableRow tUC = (ITableRow) fcNode.getNodeItem(ITableRow.class, FTUser.TUserContacts.class.getName()).getInterface();
                
                
                res.res.addRow(Arrays.asList(
                        mem.getProjectId(),
                        mem.getUserId(),
                        mem.getGroupId(),
                        mem.getManagerLevel(),
                        mem.getContextPath(),
                        tabRow.getField(TUser.email),
                        mem.getAccessLevel(),
                        mem.getUserToProjectId(),
                        tFileTabRow.getField(TFile.name),
                        tFileTabRow.getField(TFile.is_active),
                        
                        null != tUC ? tUC.getField(FTUser.f_skype): null,
                        null != tUC ? tUC.getField(FTUser.f_icq): null,
                        null != tUC ? tUC.getField(FTUser.f_phone): null,
                        null != tUC ? tUC.getField(FTUser.f_local_phone): null,
                        null != tUC ? tUC.getField(FTUser.f_mobile): null,
                        fDescr.getResponseValue(tFileTabRow.getField(FTFile.f_descr)),
                        null != tUC ? tUC.getField(FTUser.f_office_number): null
                ));
            }
            
            // Rows are built unpaged, unfiltered and unordered with every column. These flags ask
            // for start/limit, where, ordering and column truncation to be applied afterwards.
            res.mustBeFilteredbyStartLimit = true;
            res.mustBeFilteredByWhere = true;
            res.mustBeOrdered = true;
            res.mustBeTruncatedByColumns = true;
        } finally {
            // Pops the admin pushed at the start.
            ICurrentUser.Helper.popUser();
        }
    }

    /**
     * Runs a view of this same dataset on the parent, with no mode argument set. It keeps only
     * rows whose project is the parent itself, giving the user ids that are direct members.
     */
    private List<IContextTeamMembersCalc.Member> removeNormalMembers(List<IContextTeamMembersCalc.Member> members, Long parentId) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        CollectionViewRequest cvr = new CollectionViewRequest();
        cvr.setTargetClass(ContextTeamMembers.class);
        cvr.setParentId(parentId);
        cvr.addColumn(f_user_id);
        cvr.addWhere(f_project_id, parentId);
        // The single requested column means values() holds the user ids of those direct members.
        List normalMembers = ((LongListResponse) gen.view(cvr)).values();
        ArrayList<IContextTeamMembersCalc.Member> res = new ArrayList<IContextTeamMembersCalc.Member>();
        for(IContextTeamMembersCalc.Member mem:members) {
            // contains compares with equals, so a member is dropped when its Long user id equals
            // one of the returned values.
            if(!normalMembers.contains(mem.getUserId())) {
                res.add(mem);
            }
        }

        return res;
    }
    
}

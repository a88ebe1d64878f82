/*
 * Answers a collection-view request with exactly one row describing the node whose id comes in as
 * the request's parent id: its parent id, filetype name, section, active flag and project id. The
 * ground node gets fixed values. For any other node, parent and filetype are always looked up,
 * while section, active flag and project id are computed only when their column is requested. The
 * section comes from walking the parent chain up to a reserved root or the current user's own
 * node. The project id comes from walking team files upward until the current user appears among
 * the members.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;

public class FileSection extends DBOCustomDataset {
    
    public static class Table extends TableDef{}

    public static final FTF_LONG f_parent_id = new FTF_LONG("parent_id");
    public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR("filetype", 256);
    public static final FTF_NVARCHAR f_section_to_show_in = new FTF_NVARCHAR("section_to_show_in", 256);
    public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
    public static final FTF_FILETYPEREF f_project_id = new FTF_FILETYPEREF("project_id", FTFile.class.getName());

    static {
        // All five columns are computed on each request rather than stored, so writes to them are
        // denied.
        f_parent_id.setIsWriteDenied(true);
        f_filetype.setIsWriteDenied(true);
        f_section_to_show_in.setIsWriteDenied(true);
        f_is_active.setIsWriteDenied(true);
        f_project_id.setIsWriteDenied(true);
    }
    
    public static final String ADMIN_SECTION = "Administration";
    public static final String PROJECTS_SECTION = "Projects";
    public static final String PUBLIC_SECTION = "Public"; 
    public static final String PERSONAL_SECTION = "Personal";
    public static final String GROUND_SECTION = "Ground";
    
    /**
     * Maps reserved root node ids to section names; Personal is absent because it depends on the
     * current user, and Ground is the fallback when no mapped ancestor is found.
     */
    static HashMap<Long, String> SECTIONS = new HashMap<Long, String>(4);
    static {
        SECTIONS.put(SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey(), PUBLIC_SECTION);
        SECTIONS.put(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), PROJECTS_SECTION);
        SECTIONS.put(SrvApiConsts.ReservedKeys.ROOT.getKey(), ADMIN_SECTION);
    }
    
    /**
     * Each column, and the dataset ACL itself, grants only READ to the everyone group under
     * "item0", so any user may read the row.
     */
    public FileSection() {
        addColumn(Table.class, f_parent_id)
        .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end()
        ;
        addColumn(Table.class, f_filetype)
        .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end();
        addColumn(Table.class, f_section_to_show_in)
        .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end();
        addColumn(Table.class, f_is_active)
        .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end();
        addColumn(Table.class, f_project_id)
        .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end();
        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
        .end();
    }
 
    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        String vFt = null;
        Long vParentId = null;
        String vSecToShowIn = null;
        Integer vIsActive = null;//value of the is_active field
        Long vProjectId = null;
        
        // The ground node is the top of the tree, so it has no parent or enclosing collection to
        // look up; project id also stays null here.
        if (SrvApiConsts.ReservedKeys.GROUND.getKey() == req.getParentId()){
            //the ground node has no parent and no filetype,
            //so they are returned as nulls.
            vIsActive = 1;
            vSecToShowIn = null;
            vParentId = null;
            vFt = null;
        }else{
            //get parents and filetype info and populate results for them
            IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
            // ParentsInfo supplies both the parent's file id and the type of the collection that
            // holds the node; the collection type is resolved to a filetype whose name is
            // returned.
            IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(req.getParentId());
            vParentId = parentInfo.getParentFileId();
            

            IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
            IFiletype ft = meta.getFiletype(parentInfo.getCollectionType());
            vFt = ft.getName();
            
            //calculate results asked in the request
            if (req.getColumns().contains(f_section_to_show_in.getName())){
                vSecToShowIn = sectionToShow(req.getParentId());
            }
            if (req.getColumns().contains(f_is_active.getName())){
                vIsActive = isActive(vParentId, vFt, req.getParentId());
            }
            if (req.getColumns().contains(f_project_id.getName())){
                IContextTeamMembersCalc.Member member = getMemberByNodeId(req.getParentId());
                vProjectId = (null == member)? null : member.getProjectId();
            }

        }
        //populate the result and return it back to the client
        res.res.setColNames(Arrays.asList(f_parent_id.getName(), f_filetype.getName(), f_section_to_show_in.getName(), f_is_active.getName(), f_project_id.getName()));
        res.res.addRow(Arrays.asList(new Object[]{vParentId, vFt, vSecToShowIn, vIsActive, vProjectId}));
        
        // With a single row, ordering and start/limit paging have no effect, so only the trimming
        // to requested columns is requested.
        res.mustBeTruncatedByColumns = true;
        res.mustBeOrdered = false;
        res.mustBeFilteredbyStartLimit = false;

    }

    /**
     * Returns the last member entry matching the current user in the node's team-members list,
     * climbing through team file ids when no entry matches; null if none is found. For example, if
     * node 50 has team file 40 and the user is missing from 50's members, node 40 is searched
     * next; if 40's team file id is 40 or 0, the search stops there.
     */
    public static IContextTeamMembersCalc.Member getMemberByNodeId(long nodeId)
    {
        IContextTeamMembersCalc.Member res = null;
        while (null == res)
        {
            IContextTeamMembersCalc ctm = (IContextTeamMembersCalc)SrvApiAlgs.getITreeCache().getNode(nodeId).getNodeItem(IContextTeamMembersCalc.class, 0L).getInterface();
            long usrId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
            // The iterator starts at the list end and moves backward, so a later entry for the
            // same user wins over an earlier one.
            ListIterator<IContextTeamMembersCalc.Member> iMem = ctm.getMembers().listIterator(ctm.getMembers().size());
            while(iMem.hasPrevious())
            {
                IContextTeamMembersCalc.Member member = iMem.previous();
                if (usrId == member.getUserId())
                {
                    res = member;
                    break;
                }
            }

            // A team file id of 0 or one pointing back to the same node means no further level,
            // and stopping there prevents an endless loop.
            if(ctm.getTeamFileId() == 0 || ctm.getTeamFileId() == nodeId)
                break;
            nodeId = ctm.getTeamFileId();
        }
        return res;
    }
       
    /**
     * Queries the parent's collection of filetype ftName for the node's own row, reading only
     * is_active; the where map carries is_active with 2 and id with fId, and the first returned
     * value is converted with Utils.asInteger.
     */
    private int isActive(long parentId, String ftName, long fId) {
        CollectionViewRequest req = new CollectionViewRequest();
        req.setParentId(parentId);
        req.setTarget(ftName);
        req.setColumns(Arrays.asList(TFile.is_active.getName()));
        req.getWhere().put(TFile.is_active.getName(), 2);
        req.getWhere().put(TFile.id.getName(), fId);
        
        return Utils.asInteger(Helper.collectionView(req).values().get(0));
    }
    
    //calculate in which section we should show (one of five sections: Personal,...)
    private String sectionToShow(Long parentId) {
        // The node itself is checked before its ancestors, so a reserved root maps to its own
        // section. For example, with user 7 and node 100 whose parent is 7: 100 is neither the
        // user nor in SECTIONS, so the loop moves to 7, which equals the user id and yields
        // Personal.
        long userID = SrvApiAlgs.getICurrentUser().getCurrentUserID();
        String res = null;
        while(true){
            if (userID == parentId.longValue()){
                res = PERSONAL_SECTION;
            }else{
                res = SECTIONS.get(parentId);
                if (null == res){
                    // Reaching a null parent ends the walk with no match, which becomes Ground
                    // below.
                    parentId = Helper.getParentFileId(parentId);
                    if (null != parentId) continue;
                }
            }
            break;
        }
        
        return (null == res)? GROUND_SECTION : res;
    }
 
}

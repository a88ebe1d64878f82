/*
 * Works out the default values for new tasks under a file node and serves them as a one-row
 * dataset. calсDefaults runs as the System user and walks from the node towards the root,
 * following a default_ref link when one is set and the parent otherwise. On the way it keeps the
 * first non-null value found for each default field. It can then turn the description CLOB into
 * wiki text and apply the assignment flags, the subtask-workflow rule and a fallback workflow.
 * populateRawResponse reads the two switches from the request arguments and copies the resulting
 * map into row 0.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CDTaskDefaults extends DBOCustomDataset {

	/**
	 * Holds the map it is given by reference, so later changes to that map show through getDefs.
	 */
	public static class Defaults{
		final private Map<IName,Object> m_defs;
		public Map<IName,Object> getDefs() {
			return m_defs;
		}
		
		public Defaults(Map<IName, Object> defs) {
			super();
			this.m_defs = defs;
		}
	}
	
    final public static FTF_NAMEDDBIDREF f_default_wf_id = 
    		new FTF_NAMEDDBIDREF("default_wf_id");
    public static final FTF_SMALLINT f_default_wf_state = 
    		new FTF_SMALLINT("default_wf_state"); 
    final public static FTF_FILETYPEREF f_default_issue_subtype_id = 
    		new FTF_FILETYPEREF("default_issue_subtype_id",FTIssueSubtype.class.getName());
    final public static FTF_FILETYPEREF f_default_assignee_id = 
    		new FTF_FILETYPEREF("default_assignee_id",FTUser.class);
    final public static FTF_FILETYPEREF f_default_responsible_id = 
    		new FTF_FILETYPEREF("default_responsible_id",FTUser.class);
    final public static FTF_CLOBWIKI f_default_descr = 
    		new FTF_CLOBWIKI("default_descr");
    
    final public static FTF_FILETYPEREF f_default_ref = 
    		new FTF_FILETYPEREF("default_ref",FTFile.class);
    public static final FTF_INT f_default_cur_user_assignment = 
    		new FTF_INT("default_cur_user_assignment");
    public static final FTF_NAMEDDBIDREF f_default_subtask_wf_id = 
    		new FTF_NAMEDDBIDREF("default_subtask_wf_id");
	/**
	 * Bit flags stored in default_cur_user_assignment. A value of 3 sets both bits, making the
	 * current user both assignee and responsible.
	 */
	public final static int MAKE_CURRENT_USER_ASSIGNEE			= 0x1;	
	public final static int MAKE_CURRENT_USER_RESPONSIBLE		= 0x2;
	
	/**
	 * Set to 1 when the walk passed an issue-collection node that had none of its default fields
	 * set, and to 0 otherwise.
	 */
	public final static FTF_INT f_default_issue_with_no_def_in_path = 
			new FTF_INT("default_issue_no_def_in_path");
    
    static{
    	// Every default column is read-only through this dataset.
    	f_default_wf_id.setIsWriteDenied(true);
    	f_default_wf_state.setIsWriteDenied(true);
    	f_default_issue_subtype_id.setIsWriteDenied(true);
    	f_default_assignee_id.setIsWriteDenied(true);
    	f_default_responsible_id.setIsWriteDenied(true);
    	f_default_descr.setIsWriteDenied(true);
    	f_default_subtask_wf_id.setIsWriteDenied(true);
    	f_default_issue_with_no_def_in_path.setIsWriteDenied(true);
    	f_default_ref.setIsWriteDenied(true);
    	f_default_cur_user_assignment.setIsWriteDenied(true);
    }
    
	public CDTaskDefaults() {
		
		acl().addAccess("item0",Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ).end();
		
		// Both addColumn forms used here give the Everyone group read access, and the dataset
		// itself is readable by project readers.
		addColumn(f_default_wf_id).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_wf_state).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_issue_subtype_id).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_assignee_id).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_responsible_id).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_descr).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_subtask_wf_id, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_issue_with_no_def_in_path, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_ref, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_default_cur_user_assignment, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
	}

	/**
	 * The keys of this map decide which fields the walk fills, because the merge loop iterates
	 * over keySet. The no-def-in-path flag is not a key here and is added after the walk.
	 */
	static private Map<IName,Object> createEmptyRes() {
		Map<IName,Object> res = new HashMap<IName, Object>();
		res.put(f_default_wf_id, null);
		res.put(f_default_wf_state, null);
		res.put(f_default_issue_subtype_id, null);
		res.put(f_default_assignee_id, null);
		res.put(f_default_responsible_id, null);
		res.put(f_default_descr, null);
		res.put(f_default_subtask_wf_id, null);
		res.put(f_default_ref, null);
		res.put(f_default_cur_user_assignment, null);
		return res;
	}
	
	/**
	 * Same as the three-argument form with interpretComplexFields false, so the assignment flags,
	 * subtask rule and workflow fallback are not applied.
	 */
	public static Map<IName,Object> calсDefaults(long node, boolean convertCLOBS) {
		return calсDefaults(node, convertCLOBS, false);
	}
	
	public static Map<IName,Object> calсDefaults(long node, boolean convertCLOBS, boolean interpretComplexFields) {
		
		//to read the defaults using API this API must be System
		ICurrentUser.Helper.pushSystem();
		try{
			Map<IName,Object> res = createEmptyRes();
	
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			long ftIssueId = meta.getFiletypeId(FTIssue.class.getName());
			Long uid = ICurrentUser.Helper.getCurrentUserID();
			
			boolean isIssueWithEmptyDefaultsFound = false;
			
			// The visited set stops loops through default_ref or parent links. The walk also ends
			// at ROOT, when the fields query returns null, or when the parents info is null and no
			// default_ref is set.
			Set<Long> nodes = new HashSet<Long>();
			while(node != SrvApiConsts.ReservedKeys.ROOT.getKey() && !nodes.contains(node)){
				nodes.add(node);
				LongListResponse llr = gen.queryFileFieldsAsLLR(node,
						FTFile.f_default_assignee_id,
						FTFile.f_default_cur_user_assignment,
						FTFile.f_default_descr,
						FTFile.f_default_issue_subtype_id,
						FTFile.f_default_ref,
						FTFile.f_default_responsible_id,
						FTFile.f_default_subtask_wf_id,
						FTFile.f_default_wf_id,
						FTFile.f_default_wf_state
						);
				if(null == llr)
					break;

				// True when any queried default field on this node is non-null, which feeds the
				// empty-issue check below.
				boolean isDefaultValueFound = false;
				for(Object v:llr.values()){
					if(null != v){
						isDefaultValueFound = true;
						break;
					}
				}
								
				// A key is filled only while it is still null, so the node closest to the start
				// wins. For example, if node A has wf_id 5 and its parent B has wf_id 7 and
				// assignee 9, the result is wf_id 5 and assignee 9.
				for(IName n:res.keySet()) {
					Object v = llr.getCell(0, n);
					if(null!=v && null == res.get(n)) 
						res.put(n, v);
				}
				
				IFileApi.ParentsInfo pi = gen.queryParentsInfo(node);
				// Once this flag is set it stays true for the rest of the walk.
				if(null != pi && pi.getCollectionType() == ftIssueId && !isDefaultValueFound)
					isIssueWithEmptyDefaultsFound = true;
				
				// A Long default_ref sends the walk to the referenced file instead of the parent,
				// and any other value falls back to the parent.
				Object default_ref = llr.getCell(0, FTFile.f_default_ref);
				if(null != default_ref && default_ref instanceof Long)
					node = (Long) default_ref;
				else{ 
					if(null == pi)
						break;
					node = pi.getParentFileId();
				}
			}
			
			// When conversion is asked for, the stored description is deserialized and rendered as
			// a text/tfwiki CLOB. If that fails, the error is logged and the original value is
			// kept.
			Object v = res.get(f_default_descr);
			if (convertCLOBS && v instanceof CLOBValue) {
				try {
					
					WikiDOMDeserializer d = new WikiDOMDeserializer();
					CLOBValue cv = (CLOBValue) v;
					DOM2WikiConverter c = new DOM2WikiConverter(1);
					
					TicketDef ticket = d.deserialize( cv.getValue() );
					res.put(
								f_default_descr,
								new CLOBValue("text/tfwiki", c.convert(ticket))
							);

				} catch (Exception e) {
					ApiAlgs.getLog(CDTaskDefaults.class).error("Error during Wiki conversion, ignored",e);
				}

			}

			// The flag is stored before the early return, so both modes report it.
			res.put(f_default_issue_with_no_def_in_path, 
					isIssueWithEmptyDefaultsFound ? Integer.valueOf(1) : Integer.valueOf(0));
			
			Object default_cur_user_assignment = res.get(f_default_cur_user_assignment);

			if(!interpretComplexFields)
				return res;
			
			// These flags replace any inherited assignee or responsible with uid. Bit 1 affects
			// the assignee and bit 2 the responsible.
			if(null != default_cur_user_assignment && default_cur_user_assignment instanceof Integer){
				int i_default_cur_user_assignment = (Integer)default_cur_user_assignment;
				if((i_default_cur_user_assignment & MAKE_CURRENT_USER_ASSIGNEE) != 0)
					res.put(f_default_assignee_id, uid);
				if((i_default_cur_user_assignment & MAKE_CURRENT_USER_RESPONSIBLE) != 0)
					res.put(f_default_responsible_id, uid);
			}
			
			// Under an issue with no defaults, the result keeps only the flag and the subtask
			// workflow, which is copied into both wf_id and subtask_wf_id. All other defaults are
			// dropped, including the users set from the flags just above.
			if(isIssueWithEmptyDefaultsFound){
				Map<IName,Object> res2 = createEmptyRes();
				res2.put(f_default_issue_with_no_def_in_path, res.get(f_default_issue_with_no_def_in_path));
				res2.put(f_default_wf_id, res.get(f_default_subtask_wf_id));
				res2.put(f_default_subtask_wf_id, res.get(f_default_subtask_wf_id));
				res = res2;
			}
	
			// If no workflow was found anywhere on the path, the default workflow from the
			// workflow cache is used.
			if(null == res.get(f_default_wf_id)){
				IWFPCache wc = ApiStack.getInterface(IWFPCache.class);
				res.put(f_default_wf_id, wc.getDefaultWorkflow().getId());
			}
			return res;
		}finally{
			ICurrentUser.Helper.popUser();
		}
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		// The response object already exists. One row is added to it, and each map entry is
		// written into row 0 under its field.
		LongListResponse llr = res.res;
		llr.addRow();
		
		// Each switch is read by position or by name and defaults to 0, and only the value 1 turns
		// it on.
		boolean convertCLOBS = TFUtils.equals(Integer.valueOf(1), 
				req.getArg(0, "convertCLOBS", Integer.class, Integer.valueOf(0)));
		boolean interpretComplexFields = TFUtils.equals(Integer.valueOf(1), 
				req.getArg(1, "interpretComplexFields", Integer.class, Integer.valueOf(0)));
		
		Map<IName, Object> r = calсDefaults(req.getParentId(), convertCLOBS, interpretComplexFields);
		
		for(IName n:r.keySet()){
			llr.setCell(0, n, r.get(n));
		}
	}

}

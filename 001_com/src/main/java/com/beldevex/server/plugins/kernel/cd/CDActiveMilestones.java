/*
 * Serves a dataset listing the active milestones, as id and name columns, for the project that
 * encloses the request's parent file. populateRawResponse first calls queryOuterProject, which
 * walks up the parent chain to the first file whose parents info reports the project filetype as
 * its collection type. It then calls calcActiveMilestones, which asks the CDOutline view for that
 * project's open milestones. From those rows it keeps only the deepest-level milestones and copies
 * them into the two-column response that createIdNameResponse builds.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.Arrays;

public class CDActiveMilestones extends DBOCustomDataset{

	public CDActiveMilestones() {
        // Rows are readable by the project readers group, while the id and name columns are
        // readable by everyone.
        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ).end();

        addColumn(f_id)
        .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();

        addColumn(f_name)
        .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
	}
	
	final static public FTF_FILETYPEREF f_id = new FTF_FILETYPEREF("id", FTMilestone.class.getName());
	final static public FTF_NVARCHAR f_name = new FTF_NVARCHAR("name");
	
	/**
	 * Column order is id then name, which matches the two-cell rows that calcActiveMilestones
	 * adds.
	 */
	static public LongListResponse createIdNameResponse(){
		LongListResponse res = new LongListResponse(new CollectionViewRequest());
		res.setColNames(new String[] {
				f_id.getName(), f_name.getName()								
		});
		return res;
	}
	/**
	 * Each step queries the parents info of the current id. It returns null when that info is
	 * missing, and otherwise moves to the parent until the collection type equals the project
	 * filetype.
	 */
	static public Long queryOuterProject(Long fileId){
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		Long ftProjectId = meta.getFiletype(FTProject.class).getId();
		IFileApi.ParentsInfo pi;
		
		Long id = fileId;
		
		do{
			pi = gen.queryParentsInfo(id);
			if(null == pi) return null;
			if(TFUtils.equals(pi.getCollectionType(), ftProjectId)) 
				return id;
			id = pi.getParentFileId();
		}while(true);
	}
	
	static public LongListResponse calcActiveMilestones(Long projectId){
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		Long msId = meta.getFiletype(FTMilestone.class).getId();
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		LongListResponse res = createIdNameResponse();
		// These indexes are 0 to 4, in the same order as the columns added to the view request
		// below, so getCell reads the matching column.
		int idx = 0;
		int idxId = idx++;
		int idxName = idx++;
        int idxFt = idx++;
        int idxLevel = idx++;
        int idxStatus = idx++;

        //get milestones table
    			
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.getArgs().add("P");
		cvr.getArgs().add(Integer.valueOf(1));
		cvr.setTarget(CDOutline.class.getName());
		cvr.setParentId(projectId);
		cvr.getHeaders().put(CDOutline.class.getName()+".Headers.MilestonesRequest", "");
        cvr.getColumns().add("id");
        cvr.getColumns().add("name");
        cvr.getColumns().add("filetype_id");
        cvr.getColumns().add("level");
        cvr.getColumns().add("status");
        // The where clause already limits rows to open milestones, and the loop below checks
        // filetype and state again on each returned row.
        cvr.getWhere().put("filetype_id", meta.getFiletype(FTMilestone.class).getId());
        cvr.getWhere().put(TFile.state.getName(), FTFile.State.OPEN.getDbValue());
        
        LongListResponse llr = gen.view(cvr);
        
        for(int row = 0 ; row < llr.getRowsNumber(); ++row){
        	
        	//first filter by type and status
        	if(!TFUtils.equals(FTFile.State.OPEN.getDbValue(), llr.getCell(row, idxStatus))
        			|| !TFUtils.equals(msId, llr.getCell(row, idxFt)))
        		continue;
        	
        	//filter by level (last level MS is active, assuming that MS are ordered)
        	
        	Integer level = (Integer) llr.getCell(row, idxLevel);
        	// A row is skipped when the next row has a higher level, and the last row is always
        	// kept. For levels 1,2,2,1, row 0 is skipped because 1<2, while rows 1, 2 and 3 are
        	// kept. The next row is compared even if that row fails the type or status filter.
        	if(row < llr.getRowsNumber() -1)
        		if(level < (Integer) llr.getCell(row+1, idxLevel) )
        			continue;
        		
        	//add row
        	res.addRow(Arrays.asList(
        			llr.getCell(row, idxId),
        			llr.getCell(row, idxName)
        	));
        }
		return res;
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		//find 'outer' project
		Long projectId = queryOuterProject(req.getParentId());
		// Returning here leaves res.res as it was.
		if(null == projectId) return; //no project found -> no milestones
		
		//call milestones by project
		res.res = calcActiveMilestones(projectId);
	}

}

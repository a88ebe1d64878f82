/*
 * Picks a target milestone for a task before a workflow transition and fills it into the task's
 * assignable subtasks. pk_beforeTransition turns the transition key into a production flag and
 * calls processSubtasks. That method finds the task's outer project and filters its active
 * milestones through calcReleases, which must leave exactly one. It checks each assignable subtask
 * for status 2 and sets milestone_id where it is empty. The id it returns becomes the task's own
 * new milestone_id; the three one-line helpers delegate to CDActiveMilestones.
 */
package com.evtanix.utils;

import com.evtanix.wfp.intf.WFPBeforeTransitionContext;
import com.evtanix.wfp.intf.WFPBeforeTransitionResponse;
import com.evtanix.wfp.intf.WFPTransition;
import com.beldevex.server.plugins.kernel.cd.CDActiveMilestones;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleAutoMs {

	/**
	 * Only SEVERITY_NORMAL is read here: when the transition does not decide, a task at or below
	 * it counts as production.
	 */
	public final static int SEVERITY_LOW = 150;
	public final static int SEVERITY_NORMAL = 500;
	public final static int SEVERITY_HIGH = 800;
	public final static int SEVERITY_BLOCKER = 950;
	
	/**
	 * Returns null when there is no outer project or the project has no open milestones. Throws
	 * IllegalArgumentException when zero or several active milestones match, or on the first
	 * assignable subtask not in status 2.
	 */
	public static Long processSubtasks(Long parentTaskId, Boolean isProduction)
	{
		Long projectId;
		
		projectId = queryOuterProject(parentTaskId);
		
		if (null == projectId)
			return null;
		
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		
		CollectionViewRequest cvr;
		
		cvr = new CollectionViewRequest();
		cvr.setParentId(projectId);
		cvr.setTarget(CDOutline.class.getName());
		cvr.getArgs().add("P");
		cvr.getArgs().add(1);
		cvr.getHeaders().put("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.MilestonesRequest","");
		cvr.getColumns().add("id");
		cvr.getWhere().put("filetype_id", meta.getFiletype(FTMilestones.class).getId());
		cvr.getWhere().put(TFile.state.getName(), FTFile.State.OPEN.getDbValue());
		LongListResponse llr = gen.view(cvr);
		
		if (0 == llr.values().size())
			return null;
		
		Integer severity = TFUtils.asInteger( gen.getFileFields(parentTaskId, "severity")[0]);
		
		// Example: severity 500 selects release milestones, severity 800 selects service
		// milestones.
		if (null == isProduction) // if not defined by transition
			isProduction = new Boolean(severity <= SEVERITY_NORMAL );
		

		LongListResponse llr1 = calcActiveMilestones(projectId);
		llr1 = calcReleases(llr1, isProduction);
		
		if (llr1.values().size() == 0)
			throw new IllegalArgumentException((isProduction?"Release":"Service")+" milestone not found (task id="+parentTaskId+")");
		
		if (llr1.getRowsNumber() >1)
			throw new IllegalArgumentException("Too many target milestones");
		Long msId=(Long)llr1.values().get(0);
			

		CollectionViewRequest cvr1;
		cvr1 = new CollectionViewRequest();
		cvr1.setParentId(parentTaskId);
		cvr1.setTarget(CDOutline.class.getName());
		cvr1.getArgs().add("P");
		cvr1.getArgs().add(0);
		cvr1.getColumns().add("id");
		cvr1.getColumns().add("status");
		cvr1.getColumns().add("milestone_id");
		cvr1.getColumns().add("name");
		cvr1.getWhere().put("can_be_assigned", 1);
		LongListResponse llr2 = gen.view(cvr1);
		int row;
		for(row=0;row<llr2.getRowsNumber(); row++)
		{
			Long taskId = (Long)llr2.getCell(row, "id");
			if (!TFUtils.equals(Integer.valueOf(2), llr2.getCell(row, "status")))
				throw new IllegalArgumentException("Task id="+taskId+" name='"+llr2.getCell(row, "name") + "' is not closed");
			// Subtasks that already carry a milestone keep it; only empty ones receive msId.
			if (null == llr2.getCell(row, "milestone_id"))
				gen.updateFile(taskId, "milestone_id", msId);
		}
		
		return msId;
	}

	/**
	 * Keeps rows whose name in column 1 ends in ".1" for production, or for services in a dot
	 * followed by one digit 2-9 or by two or more digits. For example "4.1" is a release, "4.2"
	 * and "4.11" are services, and "4.0" matches neither. Columns 0 and 1 are copied into a new
	 * id/name response.
	 */
	public static LongListResponse calcReleases(LongListResponse llr, Boolean isProduction) 
	{
		LongListResponse res = createIdNameResponse();
		Pattern patternReleases = Pattern.compile("\\.1$");
		Pattern patternServices =  Pattern.compile("\\.([2-9]$|\\d\\d+$)");
		Pattern pattern = isProduction? patternReleases:patternServices;
		Matcher m;
		
		for(int row=0;row<llr.getRowsNumber();row++)
		{
			String name = (String)llr.getCell(row, 1);
			m = pattern.matcher(name);
			if (m.find())
			{
				res.addRow(Arrays.asList(llr.getCell(row, 0), llr.getCell(row, 1)));
			}
		}
		return res;
	}

	public static LongListResponse createIdNameResponse() 
	{
		return CDActiveMilestones.createIdNameResponse();
	}

	public static Long queryOuterProject(Long fileId) 
	{
		return CDActiveMilestones.queryOuterProject(fileId);
	}

	public static LongListResponse calcActiveMilestones(Long projectId) 
	{
		return CDActiveMilestones.calcActiveMilestones(projectId);
	}
	
	public static String STATUS_TEST = "Test";
	public static String TRANSITION_IN_PROCESS_MERGE = "In Process_Merge";
	public static String TRANSITION_IN_PROCESS_PRODUCTION =  "In Process_Production";
	
	/**
	 * The key "In Process_Merge" forces service milestones and "In Process_Production" forces
	 * release milestones. Any other key, or no transition, leaves the flag null so that severity
	 * decides.
	 */
	static
	public WFPBeforeTransitionResponse pk_beforeTransition(WFPBeforeTransitionContext tc)
	{
		WFPBeforeTransitionResponse res = new WFPBeforeTransitionResponse();
		
		WFPTransition tr = tc.getTr();
		
		Boolean isProduction = null;
		
		if (null != tr)
		{
			if (TRANSITION_IN_PROCESS_MERGE.equals(tr.getKey()))
				isProduction = new Boolean(false);
			if (TRANSITION_IN_PROCESS_PRODUCTION.equals(tr.getKey()))
				isProduction = new Boolean(true);
		}
		
		Long msId = processSubtasks(tc.getIssueId(), isProduction);
		
		if (null != msId)
			res.getNewFieldValues().put("milestone_id", msId);
		
		return res;
	}
}

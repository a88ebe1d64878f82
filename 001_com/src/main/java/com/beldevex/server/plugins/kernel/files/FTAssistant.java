/*
 * Defines the assistant filetype as an inner extension of FTFile with three columns in TAssistant:
 * type, power and a required reference to an FTUser file. Two post-flush triggers are tied to it:
 * one rejects type or power values other than 0 and 1, the other rebuilds the parent issue's
 * workflow "my issues" records after an assistant row is written. Each column is readable by
 * everyone and updatable by workflow managers, who also hold insert, update and tree redo at type
 * level.
 */
package com.beldevex.server.plugins.kernel.files;

import com.evtanix.wfp.TMyIssuesEntries;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

public class FTAssistant
extends DBOFiletype
{
	public final static FTF_INT f_type = new FTF_INT("type",0);
	public final static FTF_INT f_power = new FTF_INT("power",0);
	/**
	 * The static block below marks this reference as one that must have a value.
	 */
	public final static FTF_FILETYPEREF f_assistant_id = new FTF_FILETYPEREF("assistant_id", FTUser.class.getName());
	static{f_assistant_id.setMustHaveValue(true);}
	
	/**
	 * Empty table definition that serves only as the table class for the three addColumn calls.
	 */
	public static class TAssistant extends TableDef{}
	
	public FTAssistant() {
		super(FTFile.class, IFiletype.ExtensionMode.INNER_TYPE, 0L);

		this.acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.INSERT)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.REDO_TREE)
		.end();
		
		this.addColumn(TAssistant.class, f_type)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.end();
		
		this.addColumn(TAssistant.class, f_power)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.end();
		
		this.addColumn(TAssistant.class, f_assistant_id)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.end();
		
	}
	
	/**
	 * Validates FTAssistant files after flush; a bad value throws EFieldConstraintViolation naming
	 * the field and carrying the offending value.
	 */
	public static class TrgConstraints implements IFileTriggers.IFileTrigger{

		@Override
		public IFileTriggers.IFTFilter getFilter() {
			return new IFileTriggers.FTFilterByTypes(FTAssistant.class);
		}

		@Override
		public IFileTriggers.Loc getLoc() {
			return IFileTriggers.Loc.POST_FLUSH;
		}

		@Override
		public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
			// Check constraints
			FTF_FIELD f = f_type;
			Object fv = data.getFieldData(f);
			// Only values equal to the ints 0 or 1 under TFUtils.equals pass; any other value,
			// such as 2, throws.
			if(!TFUtils.equals(0, fv)&&!TFUtils.equals(1, fv))
				throw new EFiles.EFieldConstraintViolation(f.getName(),fv, "Must be 0 or 1");
			f = f_power;
			fv = data.getFieldData(f);
			if(!TFUtils.equals(0, fv)&&!TFUtils.equals(1, fv))
				throw new EFiles.EFieldConstraintViolation(f.getName(),fv, "Must be 0 or 1");
		}
		
	}

	/**
	 * Keeps the parent issue's "my issues" entries in step with its assistants after every flush
	 * of an FTAssistant file.
	 */
	public static class TrgRefreshMyEntries implements IFileTriggers.IFileTrigger{

		@Override
		public IFileTriggers.IFTFilter getFilter() {
			return new IFileTriggers.FTFilterByTypes(FTAssistant.class);
		}

		@Override
		public IFileTriggers.Loc getLoc() {
			return IFileTriggers.Loc.POST_FLUSH;
		}

		@Override
		public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
			//refresh my issues entries of the parent issue
			Long issueId = data.getNotNullParentId();
			IWFPApi wApi = (IWFPApi)ApiStack.getInterface(IWFPApi.class);
			// Clearing returns the previous entries, which are handed on to
			// generateMyIssuesRecords.
			TMyIssuesEntries.PrevMIE prevEntries = wApi.clearMyIssuesRecords(issueId);
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			// Reads the issue's status id and workflow id in that order, matching fields[0] and
			// fields[1].
			Object[] fields = gen.getFileFields(issueId, TFileWorkflow.wf_status_id, TFileWorkflow.wf_id);
			Long statusId = (Long) fields[0];
			Long wfId = (Long) fields[1];
			// An issue with no status keeps its records cleared and gets none regenerated.
			if (null != statusId) {
				IWFPCache wCache = (IWFPCache) ApiStack.getInterface(IWFPCache.class);
				// The status is resolved through its workflow, so the workflow is looked up in the
				// cache first.
				WFPWorkflow wf = wCache.getWorkflowById(wfId);
				WFPStatus status = wCache.getStatusById(wf, statusId);
			
				wApi.generateMyIssuesRecords(prevEntries, issueId, status);
			}
		}

		
		
	}
	
	
}

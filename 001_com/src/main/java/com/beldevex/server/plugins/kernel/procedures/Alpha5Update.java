/*
 * Performs several data changes in order. It looks up one IACL record under the root key and
 * erases it. It adds PersonalSectionRestriction triggers to the file filetype and to the
 * FTUserToProject filetype. It creates two FTIssueSubtype records and one FTWorkflowDef record
 * under the system data key. The workflow definition's script is the text of the
 * TestByResponsible.bs resource, read relative to the WorkflowTrigger class.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.workflow.WorkflowTrigger;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Consts.GrantType;
import com.beldevex.server.srvapi.filesystem.IFileApi.IErase;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

public class Alpha5Update extends DataPreparationProcedure {

	public Alpha5Update() {
		super(Alpha5Update.class.getName());
	}

	@Override
	public void run() throws Exception {
		IGeneral gen = (IGeneral)ApiStack.getInterface(IGeneral.class);
		IMeta meta = (IMeta)ApiStack.getInterface(IMeta.class);
		IErase eraser = (IErase)ApiStack.getInterface(IErase.class);
		
		//Delete IACL that provides anonymous read access to emails
		IFiletype ft = meta.getFiletype(UserList.class);
		// The resource to match is the email field of the UserList filetype, identified by its
		// field id.
		long fieldId = ft.getField(UserList.f_email.getName()).getId();
		// The match uses four column/value pairs. AccessType and GrantType are compared by
		// ordinal, so reordering those enum constants would change which record is found and
		// erased.
		Long fileId = Helper.getFileId(gen, ReservedKeys.ROOT.getKey(), FTIACL.class,
				TIACL.resource_id, fieldId,
				TIACL.access_type, AccessType.READ.ordinal(),
				TIACL.principal_id, Groups.Everyone.id,
				TIACL.grant_type, GrantType.ALLOW.ordinal());

		eraser.eraseFile(fileId);
		
		//Add validation triggers
		PrepareRoot.addTrigger(ReservedKeys.FILETYPE_FILE.getKey(),
		new FTFile.PersonalSectionRestriction(new String[]{TFileWorkflow.assignee_id.getName(),
											  TFileWorkflow.follow_up_id.getName()}));
		
		// The first trigger uses the reserved FILETYPE_FILE key directly; here the filetype id is
		// resolved from the FTUserToProject class instead.
		long ftId = Helper.getFiletypeId(FTUserToProject.class);
		// For this filetype the restriction is given only the userId field name, whereas the file
		// filetype's restriction gets both assignee_id and follow_up_id.
		PrepareRoot.addTrigger(ftId,
		new FTFile.PersonalSectionRestriction(new String[]{FTUserToProject.userId.getName()}));
		
		//Add Issue Subtypes
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey(), FTIssueSubtype.class,
				TFile.id, ReservedKeys.IST_FEATURE_REQUEST.getKey(), 
				TFile.name, "Feature Request",
				TFileKey.key, "com.beldevex.server.plugins.kernel.files.FTIssueSubtype.keys.FeatureRequest");
		// Each createFile call passes column/value pairs. The id comes from ReservedKeys, so each
		// record gets a known id that other code can refer to.
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey(), FTIssueSubtype.class,
				TFile.id, ReservedKeys.IST_BUG.getKey(), 
				TFile.name, "Bug",
				TFileKey.key, "com.beldevex.server.plugins.kernel.files.FTIssueSubtype.keys.Bug");
		
		//Add test by responsible
		gen.createFile(ReservedKeys.SYSTEM_DATA.getKey(), FTWorkflowDef.class,
				TFile.id, ReservedKeys.WF_TEST_BY_RESPOSINBLE.getKey(),
				TFile.name, "Test by responsible person",
				TFileKey.key, "com.beldevex.server.plugins.kernel.files.FTWorkflow.keys.TestByResponsible.bs",
				FTWorkflowDef.script, 
				ApiAlgs.readResource(WorkflowTrigger.class, "TestByResponsible.bs")
				);
		

	}

}

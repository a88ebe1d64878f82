/*
 * Creates a table definition named after TFileDefaults under the FTFile filetype and gives it a
 * default_view field. It then reloads the filetypes, moves one UPDATE access entry on the workflow
 * default issue subtype field from WorkflowManagers to ProjectManagers, and adds
 * MyProjects.f_default_view to the MyProjects table.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upgrade_003_05 extends DataPreparationProcedure {
	public Upgrade_003_05() {
		super(Upgrade_003_05.class.getName());
	}

	@Override
	public void run() throws Exception {

        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);

        
        // The id of the new FTTableDef file is the table id that the following field is added to.
        long tabId  = Helper.createFile(Helper.getFiletype(FTFile.class).getId(),
    			FTFiletype.FTTableDef.class,
    			new NamedVar[]{
    				new NamedVar(TFile.name.getName(), TFileDefaults.class.getName())});
        
        
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(TFileDefaults.default_view);
        // WorkflowReaders and ProjectManagers fill the two group slots for this field.
        PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.ProjectManagers); 
        
        // Filetypes are reloaded after the new table and field are added and before the Helper
        // lookups of files and field ids below.
        PrepareRoot.reloadFiletypes();
        
        
        // Finds the IACL file under ROOT whose principal is WorkflowManagers, whose resource is
        // the default_issue_subtype_id field id and whose access type is UPDATE by ordinal. Only
        // its principal is changed, to ProjectManagers. If the lookup returns null, longValue()
        // throws.
        gen.updateFile(  
        		Helper.getFileId(gen,  Long.valueOf(SrvApiConsts.ReservedKeys.ROOT.getKey()), FTIACL.class,
        			TIACL.principal_id, Long.valueOf(SrvApiConsts.Groups.WorkflowManagers.id),
        			TIACL.resource_id,  Helper.getFieldId(FTFile.class, TFileWorkflow.default_issue_subtype_id.getName()),
        			TIACL.access_type,  Integer.valueOf(Consts.AccessType.UPDATE.ordinal())).longValue(), 
        		TIACL.principal_id, Long.valueOf(SrvApiConsts.Groups.ProjectManagers.id));
			
        
        // This adds the MyProjects field constant directly instead of wrapping a definition in a
        // Simple field.
        FTF_SMALLINT defaultViewField = MyProjects.f_default_view;
        tabId = ((IFiletype.ITable)Helper.getFiletype( MyProjects.class).getTables().get(MyProjects.Table.class.getName()) ).getId();
        PrepareRoot.addField( tabId, defaultViewField, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);
	}

}

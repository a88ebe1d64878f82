/*
 * Declares workflow default fields: a default subtype reference column, a named id reference and a
 * simple state field. The static block names the reference, builds the state column with the same
 * type as TFile.state, and marks both fields as not requiring a value.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;

public class TFileWorkflowDefaults extends TableDef {
    
    public final static FieldDef default_issue_subtype_id = TFile.createRefField("default_issue_subtype_id");

    public final static Filetype.Field.NamedDbIdRef default_wf_id = new Filetype.Field.NamedDbIdRef();    
    public final static Filetype.Field.Simple default_wf_state = new Filetype.Field.Simple();

    static {
        default_wf_id.setName("default_wf_id");
        default_wf_id.setMustHaveValue(false);
        default_wf_state.setFieldDef(FieldDef.createScalarField("default_wf_state",
						TFile.state.getType(), false, null));
        
        default_wf_state.setMustHaveValue(false);
	}
}

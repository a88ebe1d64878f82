/*
 * Deprecated holder of an empty table definition and a static required file-type reference field,
 * configured once in a static initializer to point at the issue subtype type.
 */
package com.evtanix.wfp;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;

@Deprecated
public class FTIssueSubtypeConf {

		public static class TIssueSubtype2Workflow extends TableDef{
	    }
	    
	    final public static Filetype.Field.FileTypeRef is2w_issue_subtype_id = new Filetype.Field.FileTypeRef();
	    static {
	    	is2w_issue_subtype_id.setName("is2w_issue_subtype_id");
	    	is2w_issue_subtype_id.setMustHaveValue(true);
	    	is2w_issue_subtype_id.setFileTypeKey(FTIssueSubtype.class.getName());
	    }

}

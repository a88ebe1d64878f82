/*
 * Defines the workflow package filetype. It has one required versioned-blob column, wf_data, whose
 * JSON text is passed through a filter that re-sorts it. It also sets two access lists: one for
 * the file and one for the column. Managers may insert, update, redo the tree and set ND on
 * packages, and project readers may read them. Anyone may read the wf_data column, but only
 * managers may update it.
 */
package com.beldevex.server.plugins.kernel.files;

import com.evtanix.wfp.WFPFormatter;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_VERSIONEDBLOB;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.PKJsonParser;
import com.beldevex.utils.StringSerializer;

public class FTWorkflowPackage extends DBOFiletype{
	static public class TWorkflow extends TableDef {
		
	}
	static final public TableDef.FieldDef wf_data = TFile.createRefField("wf_data");
	
	static public FTF_VERSIONEDBLOB.IStringFilter dataFilter = new FTF_VERSIONEDBLOB.IStringFilter() {			
		@Override
		public String filter(String src) {
			// A null value is returned as is, without being parsed.
			if(null == src)
				return src;
			Object oSrc = new PKJsonParser().parse(src);
			// The text is parsed into objects, WFPFormatter(false) sorts that structure, and the
			// result is serialised back to JSON text.
			Object dst = new WFPFormatter(false).sort(oSrc);
			String sRes = StringSerializer.Object2JSON(dst);
			return sRes;
		}
	};
	final static public FTF_VERSIONEDBLOB f_wf_data = new FTF_VERSIONEDBLOB("wf_data",dataFilter );
	static{
		f_wf_data.setMustHaveValue(true);
	}
	
	public FTWorkflowPackage() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTWorkflowPackage.class, null, null, 8L);
		acl()
			.addAccess("item0", SrvApiConsts.Groups.ProjectReaders, Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.Groups.Manager, Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.Groups.Manager, Consts.AccessType.UPDATE)
			.addAccess("item3", SrvApiConsts.Groups.Manager, Consts.AccessType.REDO_TREE)
			.addAccess("item4", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ND)
			.end();
		
		// The column's access list is set apart from the file's, so Everyone can read wf_data even
		// though only project readers are granted READ on the file.
		addColumn(TWorkflow.class, f_wf_data).
			addAccess("item0", SrvApiConsts.Groups.Manager, Consts.AccessType.UPDATE)
			.addAccess("item1", SrvApiConsts.Groups.Everyone, Consts.AccessType.READ)
			.end();
	}

}

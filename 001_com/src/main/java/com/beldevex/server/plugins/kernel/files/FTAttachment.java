/*
 * Defines the attachment filetype under SYSTEM_DATA as an inner extension of FTFile, with one
 * required external versioned blob column, attachment_data, in TAttachment. The column and the
 * type each carry their own access list: project readers may read, while documentation writers,
 * workflow managers and the file's owner may change it. At type level, documentation writers and
 * workflow managers each get insert, update, SET_ND, SET_ORDNO and tree redo; the owners group may
 * insert, and the owner named in FTFile's owner field may update, set SET_ND and redo the tree,
 * but has no SET_ORDNO grant.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_EXTERNALVERSIONEDBLOB;
import com.beldevex.server.plugins.kernel.tables.TAttachment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class FTAttachment 
	extends DBOFiletype
{
	/**
	 * The static block below makes this blob mandatory.
	 */
	public final static FTF_EXTERNALVERSIONEDBLOB f_attachment_data = new FTF_EXTERNALVERSIONEDBLOB("attachment_data");
	static{f_attachment_data.setMustHaveValue(true);}
	
	public FTAttachment() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTAttachment.class, FTFile.class, IFiletype.ExtensionMode.INNER_TYPE, 0L);
		
		this.addColumn(TAttachment.class, f_attachment_data)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item2", FTFile.class, TFile.owner, Consts.AccessType.UPDATE)
		.addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.end();
		
		this.acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.INSERT)
		.addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.REDO_TREE)
		.addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.SET_ORDNO)
		.addAccess("item6", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_OWNERS.getKey()), Consts.AccessType.INSERT)
		.addAccess("item7", FTFile.class, TFile.owner, Consts.AccessType.UPDATE)
		.addAccess("item8", FTFile.class, TFile.owner, Consts.AccessType.SET_ND)
		.addAccess("item9", FTFile.class, TFile.owner, Consts.AccessType.REDO_TREE)
		.addAccess("item10", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.INSERT)
		.addAccess("item11", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item12", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item13", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.SET_ORDNO)
		.addAccess("item14", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.REDO_TREE)
		.end();
	}
}

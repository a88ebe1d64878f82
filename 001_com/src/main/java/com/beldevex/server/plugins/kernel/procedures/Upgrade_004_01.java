/*
 * Adds a write-denied super-parent reference field to the CDOutline table, visible to Everyone and
 * pointing at files.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upgrade_004_01 extends DataPreparationProcedure{

	public Upgrade_004_01() {
		super(Upgrade_004_01.class.getName());
	}

	@Override
	public void run() throws Exception {
		IFiletype ft = Helper.getFiletype(CDOutline.class);
		long tabId = ((IFiletype.ITable)ft.getTables().get(CDOutline.Table.class.getName())).getId();
		Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
		field.setName(CDOutline.f_super_parent_id.getName());
		// The target comes from the reserved FILETYPE_FILE key rather than from
		// Helper.getFiletypeId(FTFile.class), which Upgrade_003_08 uses for a similar file
		// reference.
		field.setFileTypeId(SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());
		field.setIsWriteDenied(true);
		PrepareRoot.addField(tabId, field, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
	}
	
}

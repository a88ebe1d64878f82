/*
 * Declares a dataset with four node columns (id, type, name, property home) that every user may
 * see, while the dataset itself is readable by project readers.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.Api;

public class CDPropertyAccessPath extends  DBOCustomDataset {

	public static final FTF_NVARCHAR f_node_id =  new FTF_NVARCHAR("node_id");
	public static final FTF_NVARCHAR f_node_type =  new FTF_NVARCHAR("node_type");
	public static final FTF_NVARCHAR f_node_name =  new FTF_NVARCHAR("node_name");
	public static final FTF_INT f_property_home =  new FTF_INT("property_home");

	/**
	 * Adds nothing to the response, so requests return no values from this dataset.
	 */
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest pagedRequest,
			CustomDataset.RawResponse res) {
	}
	
	public CDPropertyAccessPath() {
		// Access to the dataset goes to project readers only, although each column is added for
		// everyone.
		acl().addAccess("item0", SrvApiConsts.Groups.ProjectReaders.id, Consts.AccessType.READ).end();
		addColumnForEveryone(f_node_id);
		addColumnForEveryone(f_node_type);
		addColumnForEveryone(f_node_name);
		addColumnForEveryone(f_property_home);
	}
}

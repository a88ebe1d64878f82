/*
 * Returns at most one row, whose single data column holds one chosen version of a versioned
 * field's blob. populateRawResponse finds the filetype of the collection holding the file named by
 * the parent id and looks up the field named in arg 0. If that field is versioned, it views the
 * field's stored value for the file and asks the field for version arg 1 of it. In every other
 * case the response carries only the column name and no rows.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IVersionedField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.List;

/**
 * To use this view you need 
 * <br>1. Specify history field name in arg 0 (starting from 0)
 * <br>2. Specify version to extract in arg 1
 * <br>3. Set parent_id to ID of the FTFile containing the field
 * 
 * <br>Arg0 should be the name of a versioned field
 * <br>The returned row holds the blob of the requested version
 */

public class BLOBHistoryValue extends DBOCustomDataset {
	public static class Table extends TableDef {
	}
	
	public static final FTF_INTERNALBLOB f_data = new FTF_INTERNALBLOB("data");

	
	static {f_data.setIsWriteDenied(true);}
	
	public BLOBHistoryValue() {
		addColumn(Table.class, f_data).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
          .end();
	}
	
	@Override
	public void populateRawResponse(Api ctx,
			CollectionViewRequest req, CustomDataset.RawResponse res) {
		res.res = new LongListResponse(req);
		// The column list is fixed to data, whatever columns the request named.
		res.res.setColNames(Arrays.asList(f_data.getName()));
		
		String fieldName = (String)req.getArgs().get(0);
		// Arg 1 may be any Number, and intValue drops any fraction, so 3.7 gives version 3.
		int ver = ((Number)req.getArgs().get(1)).intValue();
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(req.getParentId());
		IFiletype ft = meta.getFiletype(parentInfo.getCollectionType());
		
		IField fieldType = ft.getField(fieldName);
		// A field that is not an IVersionedField, including one that is not found (getField
		// returns null), skips the lookup and leaves the response empty.
		if(fieldType instanceof IVersionedField){
			CollectionViewRequest blbIdReq = new CollectionViewRequest();
			blbIdReq.setParentId(parentInfo.getParentFileId());
			blbIdReq.setTarget(ft.getName());
			blbIdReq.setDbValue(true);
			blbIdReq.getColumns().add(fieldName);
			blbIdReq.getWhere().put(TFile.id.getName(), req.getParentId());
			
			List<Object> resp = gen.view(blbIdReq).getValues();
			// Returning here leaves the column name set and no rows, when no row of the collection
			// has this file id.
			if(resp.isEmpty())
				return;
			IVersionedField verField = (IVersionedField)fieldType;
			// The stored value from the view and the requested version are handed to the field,
			// which produces the single cell of the row.
			res.res.addRow(Arrays.asList(verField.getResponseValueVersion(resp.get(0), ver)));
		}
		
	}

}

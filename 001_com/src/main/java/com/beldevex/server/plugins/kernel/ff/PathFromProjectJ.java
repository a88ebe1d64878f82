/*
 * Builds a JSON list describing the chain of files from a referenced file up through its parents,
 * ordered from the topmost one down. Starting at the database id, it reads each file's name and
 * key and its parents info, records one map per level, then moves to the parent. The walk ends
 * when a lookup fails or when the terminator detector reports a terminator for the next id.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.filesystem.path.PathTerminatorDetector;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathFromProjectJ extends RefFileFieldValue{
	public PathFromProjectJ() {
		super(null, null);
	}
	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx, Object databaseData) {
		PathTerminatorDetector ptd = new PathTerminatorDetector(null);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		List res = new ArrayList();
		long curId = TFUtils.asLong(databaseData);
		// The body runs before the first terminator check, so the starting file is recorded
		// whenever its lookups succeed.
		do{
			Object fields[] = gen.queryFileFields(curId, FTFile.f_name, FTFile.f_fkey);
			// A VUnknown name, or a result without exactly two fields, ends the walk and keeps
			// what was gathered so far.
			if (null != fields && fields.length == 2 && !(fields[0] instanceof VUnknown)){
				IFileApi.ParentsInfo pi = gen.queryParentsInfo(curId);
				if (null  != pi){
					String name = (String) fields[0];
					String key = (String) fields[1];
					long typeId = pi.getCollectionType();
					String typeKey = gen.getKey(typeId);
					Map<String, Object> rec = new HashMap<String, Object>();
					rec.put(PathCalculator.PATH_ID, curId);
					rec.put(PathCalculator.PATH_NAME, name);
					rec.put(PathCalculator.PATH_KEY, key);
					rec.put(PathCalculator.PATH_TYPE, typeKey);
					res.add(rec);
					curId = pi.getParentFileId();
				}else break;
			}else break;
		}while(null == ptd.detectTerminatorId(curId, null));
		// Entries were collected child first, so a chain A/B/C is gathered as C,B,A and reversed
		// to A,B,C.
		Collections.reverse(res);
		
		return StringSerializer.Object2JSON(res);
	}
}

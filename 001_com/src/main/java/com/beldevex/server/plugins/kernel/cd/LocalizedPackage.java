/*
 * Returns the entries of one localized message package as key/value rows. The entries come from
 * the server bundle cache, for a locale and package named in the request arguments.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset.RawResponse;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Custom dataset for LocalizedPackage
 */
public class LocalizedPackage extends DBOCustomDataset {
	
	public static class Table extends TableDef{}
	
	public static final FTF_NVARCHAR f_key = new FTF_NVARCHAR( "key" , 256);
	public static final FTF_NVARCHAR f_value = new FTF_NVARCHAR( "value", 256 );
	
	static {
		f_key.setIsWriteDenied( true );
		f_value.setIsWriteDenied( true );
	}
	
	@Override
	public void populateRawResponse( Api ctx, CollectionViewRequest req, RawResponse res ) {
		// Replaces any existing response with a fresh list response for this request and names its
		// two columns.
		res.res = new LongListResponse(req);
		res.res.setColNames(Arrays.asList(
        				f_key.getName(), f_value.getName()));
		
		res.res.setStartFrom(0);
		res.res.setLimit(0);
		
		// Arguments 0 to 2 are the language, country and variant, and argument 3 is the package
		// name. Each must be a String, and fewer than four arguments make get throw.
		List<Object> args = req.getArgs();
		Locale loc = new Locale((String)args.get(0),(String)args.get(1),(String)args.get(2));
		String pkg = (String)args.get(3);
		
		// In the pattern, {1} is the package and {0} the locale, so the package is named first.
		ApiAlgs.getLog(this).trace(MessageFormat.format("Getting package {1} for {0}",loc,pkg));
		
		IServerBundleCache cache = 
				(IServerBundleCache) ApiStack.getApi().getIntfImplementor(IServerBundleCache.class);
		Map<String, String> locPkg = cache.getPackage(loc, pkg);

		// The one list is refilled for each map entry and cleared after addRow, so each row holds
		// exactly one key and its value. Rows follow the map's iteration order.
		ArrayList<Object> row = new ArrayList<Object>(2);
		Iterator<Entry<String, String>> it = locPkg.entrySet().iterator();
		while (it.hasNext()){
			Entry<String, String> entry = it.next();
			row.add(entry.getKey());
			row.add(entry.getValue());
			res.res.addRow(row);
			row.clear();
		}
	}

	public LocalizedPackage(){
		addColumn(Table.class, f_key)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(Table.class, f_value)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();	

		// Both columns and the dataset itself are readable by everyone.
		acl().addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();
	}
	
}

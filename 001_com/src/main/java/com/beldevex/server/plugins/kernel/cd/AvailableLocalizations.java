/*
 * Serves a read-only list of every locale returned by the server bundle cache, one row per locale.
 * The constructor registers six write-denied text columns that everyone may read.
 * populateRawResponse maps each requested column name to its index in the sorted FIELD_NAMES
 * array, then builds each row from those indices. The row cells follow the request's own column
 * order, and the display names are rendered in the locale given by args 0 to 2.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Returns list of available localizations
 * <br>Args 0, 1 and 2 are the language, country and variant of the locale
 * used to render the display names
 * <br>Each returned row holds the requested columns among
 * country, display_country, display_language, display_variant, language, variant
 */
public class AvailableLocalizations extends DBOCustomDataset {

	public static class Table extends TableDef {
	}


	public static final FTF_NVARCHAR f_display_language = new FTF_NVARCHAR("display_language", 256);
	public static final FTF_NVARCHAR f_display_country = new FTF_NVARCHAR("display_country", 256);
	public static final FTF_NVARCHAR f_display_variant = new FTF_NVARCHAR("display_variant", 256);
	public static final FTF_NVARCHAR f_language = new FTF_NVARCHAR("language", 256);
	public static final FTF_NVARCHAR f_country = new FTF_NVARCHAR("country", 256);
	public static final FTF_NVARCHAR f_variant = new FTF_NVARCHAR("variant", 256);
	static {
		// Every column is marked write-denied, because the values are computed from locale data
		// and are never stored.
		f_display_language.setIsWriteDenied(true);
		f_display_country.setIsWriteDenied(true);
		f_display_variant.setIsWriteDenied(true);
		f_language.setIsWriteDenied(true);
		f_country.setIsWriteDenied(true);
		f_variant.setIsWriteDenied(true);
	}
	
	
	// sorted alphabetically, searched with binarySearch
	static String[] FIELD_NAMES = new String[] {
		f_country.getName(),
		f_display_country.getName(),
		f_display_language.getName(),
		f_display_variant.getName(),
		f_language.getName(),
		f_variant.getName()};

	/**
	 * Each column grants READ to the everyone group, and acl() grants the same access on the
	 * dataset itself.
	 */
	public AvailableLocalizations(){
		addColumn(Table.class, f_display_language).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_display_country).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_display_variant).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_language).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_country).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_variant).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		acl()
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();
	}
	
	@Override
	public void populateRawResponse(Api ctx,
			CollectionViewRequest req, CustomDataset.RawResponse res) {
		res.res = new LongListResponse(req);
		res.res.setStartFrom(0);
		res.res.setLimit(0);
		// The rows are built with exactly the requested columns in request order, so the response
		// is not trimmed by columns afterwards.
		res.mustBeTruncatedByColumns = false;
		res.res.setColNames(req.getColumns());

		Locale renderingLocale = 
			new Locale((String)req.getArgs().get(0), (String)req.getArgs().get(1), (String)req.getArgs().get(2));
		IServerBundleCache cache = (IServerBundleCache)ApiStack.getApi().getIntfImplementor(IServerBundleCache.class);
		
		ArrayList<Object> row = new ArrayList<Object>(req.getColumns().size());
		
		// One index is kept per requested column, in request order, so the switch below knows
		// which value goes into each cell.
		ArrayList<Integer> actions = new ArrayList<Integer>(req.getColumns().size());
		
		// prepare actions
		for(String fName :req.getColumns())
			actions.add(Arrays.binarySearch(FIELD_NAMES, fName));
		
		for(Locale secLocale: cache.getLocales()){
			for(Integer action: actions){
				String v = null;
				switch(action) {
				case 0:
					v = secLocale.getCountry();
					break;
				case 1:
					v = secLocale.getDisplayCountry(renderingLocale);
					break;
				case 2:
					v = secLocale.getDisplayLanguage(renderingLocale);
					break;
				case 3:
					v = secLocale.getDisplayVariant(renderingLocale);
					break;
				case 4:
					v = secLocale.getLanguage();
					break;
				case 5:
					v = secLocale.getVariant();
					break;
				}
				row.add(v);
			}
			res.res.addRow(row);
			// The same list is cleared here and refilled for the next locale.
			row.clear();
		}
	}
}

/*
 * Lists the locales defined under the public section, with display names added.
 * populateRawResponse runs an inner view of the FTPublicLocale entries under the public section,
 * asking for the columns in refFields, and copies those cells into the response row by row. It
 * then parses each row's fkey into a Locale with parseLocale. The display language, country and
 * variant of that Locale are rendered in the locale built from args 0 to 2.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.HashSet;
import java.util.Locale;

/**
 * Returns rows of public section locales with localization info:<br>
 * <br>1st column is the id of section,
 * <br>2nd column is the name of the section,
 * <br>3rd column is the key (language-country-variant)
 * <br>4th column is the default locale flag
 * <br>5th column for display language
 * <br>6th column for display country
 * <br>7th column for display variant
 * <br>8th column is activity<br>
 * <br>Args 0, 1 and 2 are the language, country and variant of the locale
 * used to render the display names
 */
public class AvailablePublicSectionLocales extends DBOCustomDataset{
	public static final FTF_LONG f_id = new FTF_LONG("id");
	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 256);
	public static final FTF_NVARCHAR f_fkey = new FTF_NVARCHAR("fkey", 256);
	public static final FTF_INT f_def_locale = new FTF_INT("def_locale");
	public static final FTF_NVARCHAR f_display_language = new FTF_NVARCHAR("display_language", 256);
	public static final FTF_NVARCHAR f_display_country = new FTF_NVARCHAR("display_country", 256);
	public static final FTF_NVARCHAR f_display_variant = new FTF_NVARCHAR("display_variant", 256);
	/**
	 * Unlike the other columns, this one is registered in the constructor through
	 * addColumnForEveryone rather than addColumn.
	 */
	public static final FTF_INT f_is_active = new FTF_INT("is_active");
	static {
		f_id.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_fkey.setIsWriteDenied(true);
		f_def_locale.setIsWriteDenied(true);
		f_display_language.setIsWriteDenied(true);
		f_display_country.setIsWriteDenied(true);
		f_display_variant.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
	}
	
	/**
	 * These are the columns taken straight from the inner view and copied cell for cell. The three
	 * display columns are not in this set, because they are computed from fkey.
	 */
	static final HashSet<String> refFields;
	static {
		refFields= new HashSet<String>(4);
		
		refFields.add(f_id.getName());
		refFields.add(f_fkey.getName());
		refFields.add(f_name.getName());
		refFields.add(f_def_locale.getName());
		refFields.add(f_is_active.getName());
		
	}
	public static class Table extends TableDef {
	}
	
	/**
	 * The id, name, fkey, def_locale and display columns grant READ to the everyone group, and
	 * acl() grants the same on the dataset. is_active is added last, through addColumnForEveryone.
	 */
	public AvailablePublicSectionLocales(){
		addColumn(Table.class, f_id).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_name).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_fkey).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_def_locale).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		
		addColumn(Table.class, f_display_language).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_display_country).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_display_variant).
			addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		acl()
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumnForEveryone(f_is_active);
	}
	
	@Override
	public void populateRawResponse(Api ctx,
			CollectionViewRequest req, CustomDataset.RawResponse res) {
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		
		CollectionViewRequest innerReq = new CollectionViewRequest();
		// The inner view lists the children of the reserved public-section key, typed as public
		// locales.
		innerReq.setParentId(SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey());
		innerReq.setTarget(FTRoot.FTPublicSection.FTPublicLocale.class.getName());
		innerReq.getColumns().addAll(refFields);
		// The inner view is limited to rows whose FTFile is_active column equals 2.
		innerReq.getWhere().put(FTFile.f_is_active.getName(), 2);
		LongListResponse innerRes = gen.view(innerReq);
		
		// Missing arguments fall back to "en", "" and "", so a request with no args renders the
		// display names in English.
		Locale renderingLocale = 
			new Locale((String)req.getArg(0, "Language", String.class, "en"), (String)req.getArg(1, "Country", String.class, ""), (String)req.getArg(2, "Variant", String.class, ""));

		for(int iRow=0; iRow<innerRes.getRowsNumber(); iRow++){
			// The new row is filled by index iRow. This matches the row just added only while the
			// response held no rows before the loop.
			res.res.addRow();
			res.res.setCell(iRow, f_id, innerRes.getCell(iRow, f_id));
			res.res.setCell(iRow, f_name, innerRes.getCell(iRow, f_name));
			res.res.setCell(iRow, f_fkey, innerRes.getCell(iRow, f_fkey));
			res.res.setCell(iRow, f_def_locale, innerRes.getCell(iRow, f_def_locale));
			res.res.setCell(iRow, f_is_active, innerRes.getCell(iRow, f_is_active));
			
			// parseLocale calls indexOf on this key, so a null fkey throws a NullPointerException.
			String keyValue = (String)innerRes.getCell(iRow, f_fkey);
			
			Locale sectionLocale = parseLocale(keyValue);
			
			res.res.setCell(iRow, f_display_language, sectionLocale.getDisplayLanguage(renderingLocale));
			res.res.setCell(iRow, f_display_country, sectionLocale.getDisplayCountry(renderingLocale));
			res.res.setCell(iRow, f_display_variant, sectionLocale.getDisplayVariant(renderingLocale));
		}
	}
	
	/**
	 * Splits the key on at most two hyphens into language, country and variant. "en" gives
	 * Locale("en"), and "en-US" gives Locale("en", "US"). "en-US-POSIX" gives Locale("en", "US",
	 * "POSIX"). Anything after the second hyphen stays in the variant, so "a-b-c-d" gives the
	 * variant "c-d".
	 */
	private Locale parseLocale(String keyValue) {
		Locale res;
		int delim = keyValue.indexOf('-');
		if(delim < 0)
			res = new Locale(keyValue);
		else{
			String language = keyValue.substring(0, delim);
			String buf = keyValue.substring(delim + 1);
			
			delim = buf.indexOf('-');
			if(delim < 0)
				res = new Locale(language, buf);
			else{
				String country = buf.substring(0, delim);
				buf = buf.substring(delim + 1);
				res = new Locale(language, country, buf);
			}
		}
		return res;
	}
}

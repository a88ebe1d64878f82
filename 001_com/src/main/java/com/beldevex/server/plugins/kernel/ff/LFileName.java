package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

import java.util.Locale;
import java.util.Map;

/**
 *
 * If the referenced file type has flag 4 or 8 set, this logic is used<br>
 * - find .Names package<br>
 * - find localization<br>
 * - return file name from the package by a name key<br>
 * If there is no file namekey of the localization 
 * package file name is returned<br> 
 *
 */
public class LFileName extends FileName {
	
	/**
	 * readFieldValue below reads both the name and the key itself, by id.
	 */
	public LFileName() {
		super(TFileKey.class.getName(), TFileKey.key.getName());
	}
	
	private Map<String, String> m_pkg = null;

	@Override
	public void initFt(FTFieldFunction.IFTFieldFunctionCtx ctx)	throws EFieldDoesNotReferFile {
		super.initFt(ctx);
		//get filetype by field type
		IFileTypeRef refField = (IFileTypeRef)ctx.getField();
		// The field must be an IFileTypeRef; a type id of 0 leaves m_pkg null, so plain names are
		// returned.
		long ftId = refField.getFileTypeId();
		if(ftId != 0) {
			IFiletype ft = Helper.getFiletype(refField.getFileTypeId());
			if(ft.containsFlag(IFiletype.FF_CLASSIFIER) 
					|| ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)) {
				// E.g. file type "a.B" uses package "a.B.Names", in the locale that was on the
				// ApiStack at init time.
				String pkg = ft.getName()+".Names"; //$NON-NLS-1$
				IServerBundleCache bundle = (IServerBundleCache) ApiStack.getInterface(IServerBundleCache.class);
				Locale loc = (Locale) ApiStack.getInterface(Locale.class);
				m_pkg =  bundle.getPackage(loc, pkg);			
				
			}
		}
		
		
	}

	@Override
	protected String readFieldValue(long id) {
		String name = (String)super.readFieldValue(id, TFile.class.getName(), TFile.name.getName());
		String key = (String)super.readFieldValue(id, TFileKey.class.getName(), TFileKey.key.getName());
		// Falls back to the stored name when there is no package, no key, or no entry for the key.
		String lname = name;
		if(null != m_pkg) {
			if(null!=key){
				String v = m_pkg.get(key);
				if(null != v) lname = v;
			}				
		}
		return lname;
	}
	
}

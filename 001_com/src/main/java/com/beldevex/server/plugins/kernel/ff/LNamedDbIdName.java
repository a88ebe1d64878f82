/*
 * Field function that turns a named db id into a display string. initFt rejects fields that are
 * not INamedDbIdRef and caches the bundle cache. getSoapValue resolves the id to a qualified name
 * and looks up its localized text.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.filesystem.fields.INamedDbIdRef;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;

public class LNamedDbIdName extends FTFieldFunction {
	
	IServerBundleCache m_sbc;
	
	public static class EFieldDoesNotReferNamedDbId 
	extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public EFieldDoesNotReferNamedDbId(String name) {
			super(MessageFormat.format("Field {0} does not refer named db id", name)); //$NON-NLS-1$
		}
	}

	public void initFt(IFTFieldFunctionCtx ctx)
			throws RefFileFieldValue.EFieldDoesNotReferFile {
     	boolean bRefUser = 
     		ctx.getField() instanceof INamedDbIdRef;
     	// Rejected at init so that getSoapValue can cast values to Long without checking.
     	if(!bRefUser) {
     		throw new EFieldDoesNotReferNamedDbId(ctx.getFiletype().getName()+'.'+ctx.getField().getName());
     	}
     	
     	m_sbc = (IServerBundleCache) ApiStack.getInterface(IServerBundleCache.class);
	}

	@Override
	public Object getSoapValue(IFTFieldFunctionCtx ctx, Object databaseValue) {
		
		// Null stays null, and an unknown value stays unknown as a new VUnknown, without any name
		// lookup.
		if(null == databaseValue) return null;
		if(databaseValue instanceof VUnknown) return new VUnknown();
		
		INamedDbId nid = (INamedDbId) ApiStack.getInterface(INamedDbId.class);
		String name = nid.getName((Long)databaseValue);
		
		// The lookup key is the qualified name plus ".name", with "???" as the not-found marker.
		// Example: "a.b.Task" without a translation yields "Task", and a name without a dot is
		// kept whole.
		String res = m_sbc.getString("qualified", name+".name", "???"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ 
		// no localization: fall back to the short name
		if( "???".equals(res) && null != name) //$NON-NLS-1$
			res = name.substring(name.lastIndexOf(".")+1); //$NON-NLS-1$
		
		return res;
	}

}

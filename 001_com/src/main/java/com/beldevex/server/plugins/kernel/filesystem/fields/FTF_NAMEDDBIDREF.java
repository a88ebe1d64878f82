/*
 * Stores a named db id as a Long. Input is rejected unless INamedDbId knows a name for the id, and
 * history strings parse back to Long. Display values come from DVG_NamedDbIdRef, which looks up
 * the id's name and asks the server bundle cache for "<name>.name" in the "qualified" bundle. If
 * the bundle has no entry, it shows the part of the name after the last dot.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.INamedDbIdRef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

public class FTF_NAMEDDBIDREF  extends Filetype.Field implements INamedDbIdRef {

    @Override
    public boolean keepInHistOnCreate() {
        return true;
    }
    
    @Override
    public Object filterInput(Object value) {
        // Null is allowed and goes straight to the base filter; a non-null value must be a Long or
        // the cast fails.
        if(null != value){
            // looked up only to check that the id is known
            if(null == ((INamedDbId)ApiStack.getInterface(INamedDbId.class)).getName((Long)value))
                throw new IllegalArgumentException("Unknown named db id: " + value);
        }
        return super.filterInput(value);
    }
    
    public FTF_NAMEDDBIDREF() {
        super();
    }
    
    public FTF_NAMEDDBIDREF(String name) {
        super();
        setName(name);
    }

    @Override
    public Object getHistoryResponseValue(String value) {
        // History keeps the id as text, so "12" gives 12L and null stays null.
        return null == value ? null : Long.parseLong(value);
    }

    
    @Override
    public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter(IFiletype type) {
        return new DVG_NamedDbIdRef(type);
    }

    @Override
    public IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter() {
        return getDisplayFromHistoryResponseGetter();
    }

    static class DVG_NamedDbIdRef extends Filetype.DisplayValueGetter {
        /**
         * Both services are fetched once, when the getter is constructed, and reused for every
         * value it displays.
         */
        INamedDbId m_nid = (INamedDbId)ApiStack.getInterface(INamedDbId.class);
        IServerBundleCache m_sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
        
        public DVG_NamedDbIdRef(IFiletype t) {
            super(t);
        }

        @Override
        public Object getNotNullDisplayValue(Object value) {
            String idType = m_nid.getName((Long)value);
            // When the id has no name, the key becomes "null.name" and the fallback below is
            // skipped, so the default text is shown.
            String key = idType+".name";
            String displayName = m_sbc.getString("qualified", key, "???");
            // "???" is the default passed above, so it means no bundle entry was found; e.g. the
            // name "a.b.Widget" with no entry shows "Widget", and a name without a dot is shown
            // whole.
            if("???".equals(displayName) && null != idType){
                displayName = idType.substring(idType.lastIndexOf(".")+1);
            }
            return displayName;
        }
    }
}

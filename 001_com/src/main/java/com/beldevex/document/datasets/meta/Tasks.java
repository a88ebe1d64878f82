/*
 * Exposes the outline dataset publicly under its own name and the dsTasksName display key, reusing
 * every field and translation of ProjectOverviewMetaData. Its query arguments start with an
 * auto-mode value instead of P, followed by the same 2.
 */
package com.beldevex.document.datasets.meta;

import com.beldevex.gwtintf.core.GwtCDOutlineAutoMode;
import com.beldevex.gwtintf.core.GwtNumber;
import com.beldevex.gwtintf.core.GwtVariant;

import java.util.List;

public class Tasks extends ProjectOverviewMetaData {

    @Override
    public String getName() {
        return "com.beldevex.document.datasets.meta.Tasks";
    }

    /**
     * The underlying dataset type stays the parent's identifier string.
     */
    public String getDbDatasetType() {
    		return "com.beldevex.server.plugins.kernel.cd.CDOutline";
    }

    @Override
    public String getDisplayNameKey() {
        return "dsTasksName";
    }

        
    @Override
    public void addArgs(List<GwtVariant> outArgs) {
        outArgs.add(new GwtCDOutlineAutoMode());
        outArgs.add(new GwtNumber(new Integer(2)));
    }
    
    @Override
    public boolean isPublic() {
        return true;
    }

}

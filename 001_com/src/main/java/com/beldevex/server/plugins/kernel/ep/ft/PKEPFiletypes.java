/*
 * Declares an extension point whose extensions are of the IFiletype interface.
 */
package com.beldevex.server.plugins.kernel.ep.ft;

import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class PKEPFiletypes extends PKExtensionPoint{

    public PKEPFiletypes(){
        setExtensionClass(IFiletype.class);
    }
}

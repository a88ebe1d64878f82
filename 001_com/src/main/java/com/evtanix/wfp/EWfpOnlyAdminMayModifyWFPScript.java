/*
 * Translated error for a non-admin who changes a workflow script; it carries no arguments.
 */
package com.evtanix.wfp;

import com.beldevex.server.srvapi.i18n.ETranslatedException;

public class EWfpOnlyAdminMayModifyWFPScript extends
        ETranslatedException {
    
    public EWfpOnlyAdminMayModifyWFPScript() {
        super();
    }

}

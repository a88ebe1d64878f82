/*
 * Translated error for creating a task under a closed item; it carries no arguments.
 */
package com.evtanix.wfp;

import com.beldevex.server.srvapi.i18n.ETranslatedException;

public class EWfpTaskMayNotBeCreatedUnderClosedItem extends
        ETranslatedException {

    public EWfpTaskMayNotBeCreatedUnderClosedItem() {
        super();
    }

}

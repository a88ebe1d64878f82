/*
 * Translated error for workflow actors who are outside the team; it carries no message arguments.
 */
package com.evtanix.wfp;

import com.beldevex.server.srvapi.i18n.ETranslatedException;

public class EWfpActorsMustBeFromTheTeam extends ETranslatedException {

    public EWfpActorsMustBeFromTheTeam() {
        super();
    }

}

/*
 * Rejects a file save during pre-processing when the calendar_gapi_id field is among the changed
 * fields but the server parameters hold no Google service account private key. The framework reads
 * the trigger's location and filter, then calls fire, which throws EGoogleServiceAccountIsNotSet
 * to stop the save.
 */
package com.evtanix.calendar;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class TrgGapiCalendarIdSet implements IFileTriggers.IFileTrigger {

    @Override
    public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
        // isInsert is ignored, so the check applies to inserts and updates alike. A change that
        // leaves the calendar id untouched always passes.
        if (data.getChangedFields().contains(FTFile.f_calendar_gapi_id.getName())
                && null == ((IServerParameters) ApiStack.getInterface(IServerParameters.class)).getGoogleServiceAccountPrivateKey()) {
            throw new GApiCalendar.EGoogleServiceAccountIsNotSet("Google service account is not set");
        }
    }

    @Override
    public IFileTriggers.Loc getLoc() {
        return IFileTriggers.Loc.PRE_PROCESSING;
    }

    @Override
    public IFileTriggers.IFTFilter getFilter() {
        return new IFileTriggers.FTFilterByFlag(0L);
    }
}

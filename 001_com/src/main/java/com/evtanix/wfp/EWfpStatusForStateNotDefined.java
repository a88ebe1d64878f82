/*
 * Translated error for when no status matches a file's state; it passes the file id, file name and
 * state as arguments, in that order.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.i18n.ETranslatedException;

public class EWfpStatusForStateNotDefined extends ETranslatedException {

	private static final long serialVersionUID = 1L;

	public EWfpStatusForStateNotDefined(Long fileId, String fileName, FTFile.State state) {
        super(fileId, fileName, state);
    }

}

package com.beldevex.server.srvapi.filesystem;

/**
 * message is sent at the beginning of commit()
 * Could be used to modify presave routines which are
 * messages.
 * Some presave routine can take messages from other presave routines
 * and send results to them in the message itself. The route for such message is
 * configured in the beginning.
 *
 */
public class PKMsgFileChanged_PRE_PROCESSING extends PKMsgFileChanged {

	/**
	 * Stores the data reference as given and takes no copy, so changes made through getData()
	 * reach the caller's object.
	 */
	public PKMsgFileChanged_PRE_PROCESSING(IFileData data, boolean isInsert) {
		super(data, isInsert);
	}
}

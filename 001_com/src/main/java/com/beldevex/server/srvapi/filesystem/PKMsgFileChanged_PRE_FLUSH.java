package com.beldevex.server.srvapi.filesystem;

/**
 * message is sent at the end of commit() before flush
 */
public class PKMsgFileChanged_PRE_FLUSH extends PKMsgFileChanged {

	/**
	 * Same fields as the base class; the class alone marks this stage.
	 */
	public PKMsgFileChanged_PRE_FLUSH(IFileData data, boolean isInsert) {
		super(data, isInsert);
	}
}

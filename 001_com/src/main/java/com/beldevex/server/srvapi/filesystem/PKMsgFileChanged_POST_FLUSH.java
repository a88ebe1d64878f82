/*
 * Adds no state; its type alone marks this message kind.
 */
package com.beldevex.server.srvapi.filesystem;

public class PKMsgFileChanged_POST_FLUSH extends PKMsgFileChanged {

	public PKMsgFileChanged_POST_FLUSH(IFileData data, boolean isInsert) {
		super(data, isInsert);
	}
}

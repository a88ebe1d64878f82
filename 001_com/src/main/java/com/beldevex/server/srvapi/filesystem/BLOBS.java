/*
 * Nested interfaces describe large-object input as a stream or text with MIME type, and stored
 * objects by id.
 */
package com.beldevex.server.srvapi.filesystem;

import java.io.InputStream;

public class BLOBS {

	public static interface IBLOBInputData {
		InputStream getStream();
	}
	
	/**
	 * Implementers must also provide getStream, so text input stays readable as a stream.
	 */
	public static interface ICLOBInputData extends IBLOBInputData{
		String getString();
		String getMimeType();
	}

	public interface IBLOBData {
		long getId();

	}
}

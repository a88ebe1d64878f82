package com.beldevex.server.srvapi;

import java.io.InputStream;

/**
 * Provides access to blob data
 *
 */
public interface IBlobData extends IModeRunning{
	/**
	 * External and internal storage each have their own IBlobDataRW. An id from writeData goes
	 * back to the same instance.
	 */
	IBlobDataRW getExternalRW();
	IBlobDataRW getInternalRW();
	
	/**
	 * 
	 * Low level blob read/write interface<br>
	 * Keep in mind that block is not removed after writeData. Using delete you should remove it
	 *
	 */
	
	interface IBlobDataRW {
		/**
		 * Stores blob
		 * @param data input stream
		 * @return blob id
		 */
		long writeData(InputStream data);
		
		/**
		 * Reads data from block
		 * @param id blob id
		 * @return stream to read
		 */
		InputStream readData(long id);
		
		/**
		 * Deletes block
		 * @param id blob id
 		 */
		void delete(long id);
	}

}

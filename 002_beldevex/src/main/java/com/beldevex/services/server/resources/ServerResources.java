/*
 * Reads a classpath resource, resolved relative to this class, into a String in 256-char chunks
 * using the platform default charset, closing the reader even on failure.
 */
package com.beldevex.services.server.resources;

import java.io.IOException;
import java.io.InputStreamReader;

public class ServerResources {

	public String getWikiResource(String filename) throws IOException{
		StringBuffer buf = new StringBuffer();
		char [] buffer = new char[256];
		InputStreamReader is = new InputStreamReader(getClass().getResourceAsStream(filename));
		try {
			int read = is.read(buffer);
			while(read>0){
				buf.append(buffer,0,read);
				read = is.read(buffer);
			}
		} finally {
			is.close();
		}
		return buf.toString();
	}
}

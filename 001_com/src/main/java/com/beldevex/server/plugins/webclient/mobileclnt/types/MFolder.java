/*
 * Adds no members to MNamedFile beyond a serialization id.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.types;

public class MFolder extends MNamedFile{
	private static final long serialVersionUID = -3402784298091217434L;

}

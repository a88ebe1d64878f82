/*
 * Marker subtype of IField that declares no members of its own.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public interface INamedDbIdRef extends IField {
	
}

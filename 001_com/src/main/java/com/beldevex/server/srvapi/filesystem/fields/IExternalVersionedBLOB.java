/*
 * Marker extending only IVersionedField, not IField, with no members of its own.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public interface IExternalVersionedBLOB extends IVersionedField{
	
}

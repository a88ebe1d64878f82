/*
 * Joins IField and IVersionedField; both declare getResponseValue(Object), so one implementation
 * satisfies both.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public interface IVersionedBLOB extends IField, IVersionedField{
	
}

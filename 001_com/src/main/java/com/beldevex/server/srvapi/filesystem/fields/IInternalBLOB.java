/*
 * Marker subtype of IField with no members; IField's docs describe its value shape.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public interface IInternalBLOB extends IField{
	
}

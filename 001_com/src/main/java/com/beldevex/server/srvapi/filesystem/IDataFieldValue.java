/*
 * Exposes a single value as string data through getData().
 */
package com.beldevex.server.srvapi.filesystem;

public interface IDataFieldValue {

	String getData();
}

package com.beldevex.server.srvapi;

/**
 * Source of unique ids.
 */
public interface IIdGenerator {
	long getKey();
}

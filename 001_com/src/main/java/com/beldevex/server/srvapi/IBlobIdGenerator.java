package com.beldevex.server.srvapi;

/**
 * Generates blob Id and guarantees it has not been used before.
 *
 */
public interface IBlobIdGenerator extends IIdGenerator{

}

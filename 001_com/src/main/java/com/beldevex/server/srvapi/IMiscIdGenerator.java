package com.beldevex.server.srvapi;

/**
 * Ids of miscellaneous records (history operations).
 */
public interface IMiscIdGenerator extends IIdGenerator {
}

package com.beldevex.server.srvapi;

/**
 * Implements FLAT cache
 *
 */
public interface IFlatCache extends ITreeCache {

}

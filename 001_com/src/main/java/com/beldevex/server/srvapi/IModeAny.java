package com.beldevex.server.srvapi;

/**
 * Marker of Api interfaces available in every server mode.
 */
public interface IModeAny {
}

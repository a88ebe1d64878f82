package com.beldevex.server.srvapi;

/**
 * Marker of Api interfaces available in the Running server modeRunning.
 */
public interface IModeRunning {
}

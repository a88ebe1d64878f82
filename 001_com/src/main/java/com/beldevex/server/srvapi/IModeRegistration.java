package com.beldevex.server.srvapi;

/**
 * Marker of Api interfaces available in the Registration server modeRegistration.
 */
public interface IModeRegistration {
}

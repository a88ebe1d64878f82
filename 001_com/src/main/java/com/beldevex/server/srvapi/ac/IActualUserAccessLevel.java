/*
 * Gives a user's effective access level; the constants hold the admin, system and unspecified
 * levels.
 */
package com.beldevex.server.srvapi.ac;

public interface IActualUserAccessLevel {
	int ADMIN_SL = 400;
	int SYSTEM_SL = 800;
	int NON_SPECIFIED = 0;
	
	int getValue(long userId);
}

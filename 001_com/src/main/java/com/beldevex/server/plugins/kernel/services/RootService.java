/*
 * Adds nothing to SysService, so it behaves exactly like SysService.
 */
package com.beldevex.server.plugins.kernel.services;

public class RootService extends SysService {

}

/*
 * Busy signal for database calls and checkBusy; its message starts null.
 */
package com.beldevex.services.admservlet.intf;

public class ServerBusyException extends AdminServiceException {

	private static final long serialVersionUID = 4535173122847699631L;

}

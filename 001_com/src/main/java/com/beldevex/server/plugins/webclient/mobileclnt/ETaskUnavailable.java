package com.beldevex.server.plugins.webclient.mobileclnt;

/**
 * The task's fields could not be read (no access); the task is left out of the reply.
 */
public class ETaskUnavailable extends Exception {
	private static final long serialVersionUID = 1L;

	public ETaskUnavailable() {
		super("Task is unavailable");
	}
}

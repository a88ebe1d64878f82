/*
 * Reports a configuration that holds the same file-type specifier more than once, naming the
 * specifier and node id in its message.
 */
package com.evtanix.wfp.api;

import com.beldevex.utils.ESafeException;

import java.text.MessageFormat;

public class EWfpConfiguratorIntegrityViolation extends ESafeException {
	private static final long serialVersionUID = 1L;

	public EWfpConfiguratorIntegrityViolation(String fileType, Long nodeId) {
		super(MessageFormat.format("Duplicates of specifier \"{0}\" are not allowed (nodeId={1})", fileType, nodeId));
	}

}

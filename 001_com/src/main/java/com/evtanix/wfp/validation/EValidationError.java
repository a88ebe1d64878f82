/*
 * Unchecked exception for failed validation; its message puts the protocol's list of violations
 * after a header line.
 */
package com.evtanix.wfp.validation;

import java.text.MessageFormat;

public class EValidationError extends RuntimeException{
    private static final long serialVersionUID = 1L;

    public EValidationError(OVProto proto) {
        super(MessageFormat.format("Validation error. Protocol:\n {0}", proto.toString()));
    }


}

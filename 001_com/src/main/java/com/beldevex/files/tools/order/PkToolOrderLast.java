/*
 * Stateless marker meaning last, and the default order set by PkFileToolEntry.
 */
package com.beldevex.files.tools.order;

import java.io.Serializable;

public class PkToolOrderLast extends PkToolOrder implements Serializable {

    private static final long serialVersionUID = -7697408339241809307L;

}

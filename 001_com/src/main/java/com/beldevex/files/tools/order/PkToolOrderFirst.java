/*
 * Stateless marker placement meaning first; it carries no data.
 */
package com.beldevex.files.tools.order;

import java.io.Serializable;

public class PkToolOrderFirst extends PkToolOrder implements Serializable {

    private static final long serialVersionUID = 7987689698944111911L;

}

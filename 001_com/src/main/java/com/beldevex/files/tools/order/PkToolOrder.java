/*
 * Abstract serializable base with no members for tool placement rules; each subclass names a
 * placement.
 */
package com.beldevex.files.tools.order;

import java.io.Serializable;

public abstract class PkToolOrder  implements Serializable{

    private static final long serialVersionUID = -4172495423553580966L;

}

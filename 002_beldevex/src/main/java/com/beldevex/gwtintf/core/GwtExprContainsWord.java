/*
 * A valued column expression that adds nothing to GwtColumnExprValued.
 */
package com.beldevex.gwtintf.core;

public class GwtExprContainsWord extends GwtColumnExprValued {

}

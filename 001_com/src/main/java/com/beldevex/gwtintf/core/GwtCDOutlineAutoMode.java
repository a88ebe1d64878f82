/*
 * Adds no members; callers can tell it apart from other GwtVariant values only by its type.
 */
package com.beldevex.gwtintf.core;

public class GwtCDOutlineAutoMode extends GwtVariant {

}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.beldevex.server.plugins.kernel.filesystem.hprops;

public class HPropCalc {

}

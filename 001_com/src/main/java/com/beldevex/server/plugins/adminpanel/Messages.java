/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.beldevex.server.plugins.adminpanel;

public class Messages {
}

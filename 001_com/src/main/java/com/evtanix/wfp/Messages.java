/*
 * Declares an empty class with no fields or methods.
 */
package com.evtanix.wfp;

public class Messages {
}

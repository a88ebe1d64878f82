/*
 * Callback contract that receives a failure together with the object reporting it.
 */
package com.beldevex.misc;

public interface IErrorHandler {
	void error(Object sender, Throwable e);
}

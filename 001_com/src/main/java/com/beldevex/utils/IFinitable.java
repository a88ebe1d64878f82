package com.beldevex.utils;

/**
 * An object that holds resources and releases them in {@link #finit()}.
 */
public interface IFinitable {
	void finit();
}

package com.beldevex.utils;

/**
 * A named thing: a field, a column, a parameter.
 */
public interface IName {
	String getName();
}

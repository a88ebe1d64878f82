/*
 * Integer codes 0 to 6 for kinds of file history entries; each value is distinct.
 */
package com.beldevex.files;

public class HistoryType {
	public final static int CREATE = 0;
	public final static int UPDATE = 1;
	public final static int DELETE = 2;
	public final static int ACTIVATE = 3;
	public final static int TRANSITION = 4;
	public final static int E_TRANSITION = 5;
	public final static int MOVE_IN = 6;					
}

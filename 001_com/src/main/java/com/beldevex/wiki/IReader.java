/*
 * Character source with pushback: read gives the next char code, or -1 at the end in the
 * implementations here, and unRead gives one back.
 */
package com.beldevex.wiki;

public interface IReader {
	public abstract int read();
	public abstract void unRead(int c);
}

/*
 * Paired calls: the handle that enterItem returns is the value to hand back to leaveItem.
 */
package com.beldevex.wiki;

public interface IDebugProfiler {
	public abstract Object enterItem(String name1, String name2);

	public abstract void leaveItem(Object ref);

}

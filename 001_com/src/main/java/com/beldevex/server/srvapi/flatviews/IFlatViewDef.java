/*
 * Flat-view definition contract that creates or reopens instances, drops them, and lists an
 * instance's wanted holders and its files; Helper.closeIterator releases file iterators.
 */
package com.beldevex.server.srvapi.flatviews;

import com.beldevex.utils.IFinitable;

import java.util.Iterator;
import java.util.Set;

/**
 * A wrapper object for flat-view definition
 *
 */
public interface IFlatViewDef {
	public int getVersion();
	public IFlatViewInstance getExistingFlatViewInstance(long holderId, long instanceId, int currentVersion);
	public IFlatViewInstance getNewFlatViewInstance(long holderId, long instanceId);

	public void dropInstance(long instanceId);

	public Set<Long> getWantedHolders(long instanceId);
	Iterator<Long> getNewInstanceFileIterator(long instanceId);
	public static class Helper{
		/**
		 * A null iterator is ignored; only iterators that implement IFinitable get finit(), and
		 * any other iterator is left as it is.
		 */
		public static void closeIterator(Iterator iter) {
			if (null == iter) {
				return;
			}
			if (iter instanceof IFinitable) {
				((IFinitable) iter).finit();
			}
		}
	}
}

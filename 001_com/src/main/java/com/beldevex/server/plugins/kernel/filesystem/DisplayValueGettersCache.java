/*
 * Caches display-from-history getters by field id, asking the filetype only on a miss.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.filesystem.IFiletype;

import java.util.HashMap;
import java.util.Map;

public class DisplayValueGettersCache {
	Map<Long,IFiletype.IDisplayValueGetter> m_displayCache = new HashMap<Long, IFiletype.IDisplayValueGetter>();

	public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter(IFiletype ft, Long fieldId) {
		// The key ignores ft, so the first filetype seen for an id decides the cached getter.
		IFiletype.IDisplayValueGetter res = m_displayCache.get(fieldId);
		if(null == res) {
			res = ft.getField(fieldId.longValue()).getDisplayFromHistoryResponseGetter();
			m_displayCache.put(fieldId, res);
		}
		return res;
	}
}

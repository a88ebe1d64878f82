/*
 * Rebuilds nested maps and lists into a key-ordered form, and prints a per-status summary of a
 * workflow model's my-issues entries. sort recurses through lists and maps, while printMIE walks
 * each workflow's statuses.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPMyIssuesEntry;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WFPFormatter {

	private final boolean m_removeId;
	
	// WFP formatting
	public WFPFormatter(boolean removeId) {
		m_removeId = removeId;
	}
	
	/**
	 * Keys are sorted with Collections.sort, so they must be mutually comparable. When removeId is
	 * set and the map has a class key, the id key is dropped; the unique-id key is always dropped,
	 * and null values are skipped. Example with removeId: {b=1, class=X, id=5, a=null} becomes
	 * {b=1, class=X}.
	 */
	Object sortMap(Map m) {
		
		List keys = new ArrayList(m.keySet());
		Collections.sort(keys);
		if(m_removeId && keys.contains(KEY_CLASS))
			keys.remove(KEY_ID);
		keys.remove("~unique-id~");
		
		LinkedHashMap res = new LinkedHashMap();
		for(Object k: keys) {
			Object v = m.get(k);
			
			if(null != v)
				res.put(k, sort(v));
		}
		return res;
	}
	
	/**
	 * Builds a new list of sorted elements and leaves the source collection unchanged.
	 */
	Object sortList(Collection c) {
		List res = new ArrayList();
		for(Object e: c)
			res.add(sort(e));
		return res;
	}
	
	static final String KEY_ID = "id";
	static final String KEY_CLASS = "class"; 
	
	public Object sort(Object src) {
		if(null == src ) return src;
		if(src instanceof List){
			return sortList((List)src);
		} else if(src instanceof Map) {
			return sortMap((Map)src);
		} else {
			return src;
		}
	}
	
	// one line per workflow status with its my-issues entries
	public static String printMIE(WFP wfp) {
		String res = "\n";
		for(WFPWorkflow w: wfp.getWorkflows().values()) {
			for(WFPStatus st: w.getStatuses().values()) {
				String s = w.getName()+"/"+st.getName() + "[";
				for(WFPMyIssuesEntry mie: st.getMyIssuesEntries())
					s+= ", " + mie.getOrd()+"."+mie.getUser().getFieldName();
				s += "]";
				
				res += s + "\n";
			}
		}
		return res;
	}
}

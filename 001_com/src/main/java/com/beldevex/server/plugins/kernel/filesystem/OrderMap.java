/*
 * Multimap keyed by an (int id, String key) pair, backed by a TreeMap ordered by id and then key.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

public class OrderMap {

	static class Key {
		private String m_key;
		private int m_id;
		public Key(int id, String key) {
			m_key = key;
			m_id = id;
		}
	}
	
	static class StoreKey extends Key{
		public StoreKey(int id, String key) {
			super(id, key);
		};
	}
	
	static class SearchKey extends Key{
		enum Pos{
			BEFORE_FIRST,
			AFTER_LAST
		}
		private Pos m_pos;
		public SearchKey(int id, String key, Pos pos) {
			super(id, key);
			m_pos = pos;
		}
	}
	
	// stored keys never compare equal, so duplicates are kept; search keys bracket all equal stored keys
	TreeMap<Key, Object> m_map = new TreeMap<Key, Object>(new Comparator<Key>() {

		@Override
		public int compare(Key o1, Key o2) {
			int res = o1.m_id - o2.m_id;
			
			if (res == 0)
				res = o1.m_key.compareTo(o2.m_key);
			
			if (res == 0) {
				if (o1 instanceof SearchKey) { 
					SearchKey sk = (SearchKey)o1;
					res = sk.m_pos.equals(SearchKey.Pos.BEFORE_FIRST) ? -1 : 1;
				} else if (o2 instanceof SearchKey){ 
					SearchKey sk = (SearchKey)o2;
					res = sk.m_pos.equals(SearchKey.Pos.BEFORE_FIRST) ? 1 : -1;
				} else 
					res = 1;
			}
			
			return res;
		}
	}) ;

	void put(int id, String key, Object value){
		m_map.put(new StoreKey(id, key), value);
	}
	
	/**
	 * Returns a live sub-map view holding every value stored under exactly id and key, or an empty
	 * collection when none exist.
	 */
	Collection<Object> get(int id, String key){
		return m_map.subMap(
				new SearchKey(id, key, SearchKey.Pos.BEFORE_FIRST),
				new SearchKey(id, key, SearchKey.Pos.AFTER_LAST)).
				values();
	}
	
}

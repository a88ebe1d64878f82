/*
 * Keeps named aggregations that fold fed values into one result per key. installAggregate pairs a
 * name with an AggrDef, and each feed combines the key's previous result with the new value
 * through that definition. Installing under an existing name replaces the old instance and its
 * results.
 */
package com.beldevex.server.plugins.kernel.outline;

import java.util.HashMap;
import java.util.Map;

public class Aggregates {
	public static class AggrInstance{
		Map<Object, Object> m_entries = new HashMap<Object, Object>();
		
		private final AggrDef m_adef;

		public AggrInstance(AggrDef adef) {
			super();
			this.m_adef = adef;
		}
		
		/**
		 * Keys match by equals and hashCode, so separately built equal keys share one result.
		 */
		public void feed(Object key, Object feedValue){
			Object prevValue = m_entries.get(key);
			m_entries.put(key, m_adef.getNewValue(prevValue, feedValue));
		}
		
		public Map<Object, Object> getEntries(){
			return m_entries;
		}
	}
	public static abstract class AggrDef{

		abstract Object getNewValue(Object prevValue, Object feedValue);
	}
	
	public static class AggrDefIntegerSum extends AggrDef{

		@Override
		Object getNewValue(Object prevValue, Object feedValue) {
			// Feeding 3, null and 5 under one key gives 3, then 3, then 8.
			if(null==prevValue)return feedValue;
			if(feedValue!=null)
				return ((Integer)prevValue)+((Integer)feedValue);
			else
				return prevValue;
		}
	}
	
	public static class AggrDefCount extends AggrDef{

		@Override
		Object getNewValue(Object prevValue, Object feedValue) {
			// The feed value is ignored: the first feed gives 1 and each later one adds 1.
			if(null==prevValue)return 1;
			return ((Integer)prevValue)+1;
		}
	}
	
	Map<String, AggrInstance> m_instances = new HashMap<String, AggrInstance>(); 

	public AggrInstance installAggregate(String aggrName, AggrDef adef){
		AggrInstance ai = new AggrInstance(adef);
		m_instances.put(aggrName, ai);
		return ai;
	}
	
	public Map<String, AggrInstance> getAggrInstances(){
		return m_instances;
	}

}

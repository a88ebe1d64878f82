/*
 * Indexes triggers for lookup by kind: a field trigger is stored in m_map under its field name,
 * and a row trigger under the name of each event it lists. Every added trigger is also kept in a
 * flat list in the order of addTrigger calls. Lookups wrap what m_map returns in RetCol, which
 * exposes it as a typed Set by casting elements as they are read.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.filesystem.IFiletype.IFieldTrigger;
import com.beldevex.server.srvapi.filesystem.IFiletype.IRowTrigger;
import com.beldevex.server.srvapi.filesystem.IFiletype.ITrigger;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.utils.ApiAlgs;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class TriggerSet  {

	/**
	 * Passed as the first key to m_map, so field-name keys and event-name keys are stored and
	 * looked up under separate ids.
	 */
	static final int FIELD_TRIGGER_ID = 0;
	static final int ROW_TRIGGER_ID = 1; 

	static class ETriggerAlreadyContains extends RuntimeException{

		private static final long serialVersionUID = -4367490036510988918L;

		public ETriggerAlreadyContains(String msg) {
			super(msg);
		}
	
	}

	OrderMap m_map;
	/**
	 * Holds each trigger once per addTrigger call, even a row trigger that is indexed under
	 * several events.
	 */
	ArrayList<ITrigger> m_allTriggers;

	public TriggerSet() {
		m_map = new OrderMap();
		m_allTriggers = new ArrayList<ITrigger>();
	}

	/**
	 * A read-only view of the live list, so triggers added later also show up through it.
	 */
	public Collection<ITrigger> getTriggers() {
		return Collections.unmodifiableCollection(m_allTriggers);
	}

	/**
	 * A row trigger with events INSERT and DELETE, for example, is stored twice and is returned by
	 * getRowTriggers for either event. A row trigger with no events is indexed nowhere but still
	 * appears in getTriggers.
	 */
	public void addTrigger(ITrigger tr) {
		if(tr instanceof IFieldTrigger){
			IFieldTrigger fTr = (IFieldTrigger) tr;
			m_map.put(FIELD_TRIGGER_ID, fTr.getFieldName(), fTr);
		}else if(tr instanceof IRowTrigger){
			IRowTrigger rTr = (IRowTrigger) tr;
			for(RowTriggerEventType event : rTr.getEvents())
				m_map.put(ROW_TRIGGER_ID, event.name(), rTr);
		}else {
			ApiAlgs.assertTrue(false, "unknown trigger type: "+ tr.getClass());
		}
		
		m_allTriggers.add( tr );
	}

	/**
	 * The cast in next is unchecked, so an element of the wrong type fails only where the caller
	 * uses it. size and iteration read the wrapped collection directly.
	 */
	static class RetCol<T> extends AbstractSet<T> {
		private Collection<Object> m_col;
		public RetCol(Collection<Object> col) {
			m_col = col;
		}

		@Override
		public Iterator<T> iterator() {
			return new Iterator<T>() {
				Iterator<Object> i = m_col.iterator();
				public boolean hasNext() {
					return i.hasNext();
				}

				@SuppressWarnings("unchecked")
				public T next() {
					return (T) i.next();
				}

				public void remove() {

				}
			};
		}

		@Override
		public int size() {
			return m_col.size();
		}

	}

	public Set<IFieldTrigger> getFieldTriggers(String f) {
		return new RetCol<IFieldTrigger>(m_map.get(FIELD_TRIGGER_ID, f));
	}

	public Set<IRowTrigger> getRowTriggers(RowTriggerEventType event) {
		// Uses event.name(), the same key that addTrigger stored the row trigger under.
		return new RetCol<IRowTrigger>(m_map.get(ROW_TRIGGER_ID, event.name()));
	}
}

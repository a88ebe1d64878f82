/*
 * Base for file row triggers that derives a single stage (before processing, before flush or after
 * flush) from the row events it is built with, along with whether it reacts to inserts, updates or
 * both. All events must belong to one stage; an empty or mixed set fails an assertion. fire
 * receives the stage and an insert flag, skips rows of the kind it does not handle, and passes to
 * execute the concrete event rebuilt from that stage and flag. The filter, given by flag, by
 * filetype class name or directly, is only stored and returned.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.Filetype.Trigger.RowTrigger;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.FTFilterByFlag;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.FTFilterByTypes;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFTFilter;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFileTrigger;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.Loc;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.utils.ApiAlgs;

import java.util.EnumSet;
import java.util.Set;

public abstract class FileRowTrigger extends RowTrigger implements IFileTrigger {

	enum RowType {INSERT, UPDATE, BOTH};
	private Set<RowTriggerEventType> m_events;
	private RowType m_type;
	IFileTriggers.Loc m_loc;
	private IFTFilter m_filter;
		
	public FileRowTrigger(long flag, Set<RowTriggerEventType> events) {
		this(new FTFilterByFlag(flag), events);
	}

	public FileRowTrigger(Class ft, Set<RowTriggerEventType> events)
	{
		this(new FTFilterByTypes(ft.getName()), events);
	}

	/**
	 * For example, {BEFORE_INSERT} gives PRE_PROCESSING and INSERT, {AFTER_INSERT, AFTER_UPDATE}
	 * gives POST_FLUSH and BOTH, and BEFORE_FLUSH alone always counts as BOTH. A size of 2 inside
	 * a two-event stage means both events are present.
	 */
	public FileRowTrigger(IFTFilter filter, Set<RowTriggerEventType> events) {
		ApiAlgs.assertTrue(events.size()>0, "empty");
		m_events = events;
		if(EnumSet.of(
				RowTriggerEventType.BEFORE_INSERT,
				RowTriggerEventType.BEFORE_UPDATE).containsAll(events))
		{
			m_loc = IFileTriggers.Loc.PRE_PROCESSING;
			RowType type;
			if(events.size()==2) {
				type = RowType.BOTH;
			} else {
				type = events.contains(RowTriggerEventType.BEFORE_INSERT)
						?RowType.INSERT:RowType.UPDATE;
			}
			m_type= type;
		} else if (EnumSet.of(
				RowTriggerEventType.BEFORE_FLUSH).containsAll(events))
		{
			m_loc = IFileTriggers.Loc.PRE_FLUSH;
			m_type= RowType.BOTH;
		} else if (EnumSet.of(
				RowTriggerEventType.AFTER_INSERT,
				RowTriggerEventType.AFTER_UPDATE).containsAll(events))
		{
			m_loc = IFileTriggers.Loc.POST_FLUSH;
			RowType type;
			if(events.size()==2) {
				type = RowType.BOTH;
			} else {
				type = events.contains(RowTriggerEventType.AFTER_INSERT)
						?RowType.INSERT:RowType.UPDATE;
			}
			m_type= type;
		} else {
			ApiAlgs.assertTrue(false, events.toString());
		}
		m_filter = filter;
	}

	public Set<RowTriggerEventType> getEvents() {
		return m_events;
	}

	/**
	 * Uses the loc passed in, not m_loc, to build the event; an INSERT trigger ignores updates and
	 * an UPDATE trigger ignores inserts.
	 */
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		if(m_type.equals(RowType.BOTH)
			|| (m_type.equals(RowType.INSERT) && isInsert)
			|| (m_type.equals(RowType.UPDATE) && !isInsert))
		{
			execute(data, eventType(loc, isInsert));
		}

	}

	/**
	 * PRE_FLUSH maps to BEFORE_FLUSH whatever isInsert is, and any loc other than PRE_PROCESSING
	 * and PRE_FLUSH is treated as after flush.
	 */
	private RowTriggerEventType eventType(Loc loc, boolean isInsert) {
		return loc.equals(Loc.PRE_PROCESSING)
					?(isInsert
							?RowTriggerEventType.BEFORE_INSERT
							:RowTriggerEventType.BEFORE_UPDATE)
					:loc.equals(Loc.PRE_FLUSH)
						?RowTriggerEventType.BEFORE_FLUSH
						:(isInsert
								?RowTriggerEventType.AFTER_INSERT
								:RowTriggerEventType.AFTER_UPDATE);
	}

	public Loc getLoc() {
		return m_loc;
	}

	public IFTFilter getFilter() {
		return m_filter;
	}

}

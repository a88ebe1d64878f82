/*
 * Stand-in: replaces GApiCalendar (Google Calendar API v3 through a service account,
 * www.googleapis.com) behind ICalendar, the interface CalendarManager.setCalendarApi takes.
 * In the calendar package to read the event header, which has no getter. Keeps calendars and
 * their events in memory: only calendars it was given exist, event ids are
 * its own, deleted events stay as cancelled (as Google keeps them), and an unknown calendar or
 * event gives the same exceptions GApiCalendar maps Google's replies to. Installed by
 * LocalServicesPlugin.init() or a test.
 */
package com.evtanix.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemoryCalendar implements ICalendar {

	/**
	 * The event color ids offered, as Google's palette numbers them.
	 */
	static final List<String> EVENT_COLORS = Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"));

	/**
	 * One stored event: a copy of the content last written and whether it was deleted.
	 */
	static class StoredEvent {
		final EventContent m_content;
		boolean m_cancelled;

		StoredEvent(EventContent content) {
			m_content = content;
		}
	}

	private final Map<String, Map<String, StoredEvent>> m_calendars = new LinkedHashMap<String, Map<String, StoredEvent>>();

	public MemoryCalendar(String... calendarIds) {
		for (String id : calendarIds)
			addCalendar(id);
	}

	/**
	 * Makes a calendar with this id exist (as creating it in Google and sharing it with the service
	 * account would).
	 */
	private void addCalendar(String calId) {
		if (!m_calendars.containsKey(calId))
			m_calendars.put(calId, new LinkedHashMap<String, StoredEvent>());
	}

	/**
	 * The live (not cancelled) events of a calendar, by id, in insertion order.
	 */
	public synchronized Map<String, EventContent> getEvents(String calId) {
		Map<String, EventContent> res = new LinkedHashMap<String, EventContent>();
		Map<String, StoredEvent> events = m_calendars.get(calId);
		if (null != events)
			for (Map.Entry<String, StoredEvent> e : events.entrySet())
				if (!e.getValue().m_cancelled)
					res.put(e.getKey(), copy(e.getValue().m_content));
		return res;
	}

	private Map<String, StoredEvent> calendar(String calId) throws ECalendarNotFound {
		Map<String, StoredEvent> events = m_calendars.get(calId);
		if (null == events)
			throw new ECalendarNotFound(calId);
		return events;
	}

	private StoredEvent liveEvent(String calId, String eventId) throws EEventNotFound, EEventCancelled {
		Map<String, StoredEvent> events = m_calendars.get(calId);
		StoredEvent ev = null == events ? null : events.get(eventId);
		if (null == ev)
			throw new EEventNotFound(calId, eventId);
		if (ev.m_cancelled)
			throw new EEventCancelled(calId, eventId);
		return ev;
	}

	@Override
	public synchronized void checkCalendarExists(String calId) throws ECalendarNotFound {
		calendar(calId);
	}

	/**
	 * The id has the length the event id column holds (GApiCalendar.EVENT_KEY_SIZE).
	 */
	@Override
	public synchronized String addEvent(String calId, EventContent cont) throws ECalendarIOException, ECalendarNotFound {
		Map<String, StoredEvent> events = calendar(calId);
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 26);
		events.put(id, new StoredEvent(copy(cont)));
		return id;
	}

	/**
	 * As GApiCalendar: a null color or description keeps the stored one, the period is always
	 * replaced.
	 */
	@Override
	public synchronized void updateEvent(String calId, String eventId, EventContent cont) throws EEventNotFound, EEventCancelled, ECalendarIOException {
		StoredEvent ev = liveEvent(calId, eventId);
		EventContent merged = copy(cont);
		if (null == merged.getColorId())
			merged.setColorId(ev.m_content.getColorId());
		if (null == merged.getDescription())
			merged.setDescription(ev.m_content.getDescription());
		calendarPut(calId, eventId, merged);
	}

	private void calendarPut(String calId, String eventId, EventContent content) {
		m_calendars.get(calId).put(eventId, new StoredEvent(content));
	}

	/**
	 * A deleted event stays, marked cancelled; deleting an unknown one fails as Google's 404 does.
	 */
	@Override
	public synchronized void dropEvent(String calId, String eventId) {
		try {
			liveEvent(calId, eventId).m_cancelled = true;
		} catch (EInvalidArgument e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized EventContent getEvent(String calId, String eventId) throws EEventNotFound, EEventCancelled, ECalendarIOException {
		return copy(liveEvent(calId, eventId).m_content);
	}

	@Override
	public List<String> getEventColors() {
		return new ArrayList<String>(EVENT_COLORS);
	}

	@Override
	public synchronized void clean(String cId) {
		Map<String, StoredEvent> events = m_calendars.get(cId);
		if (null == events)
			throw new RuntimeException(new ECalendarNotFound(cId));
		for (StoredEvent ev : events.values())
			ev.m_cancelled = true;
	}

	/**
	 * Every calendar this stand-in holds is writable; an unknown one fails as Google's 404 does.
	 */
	@Override
	public synchronized void checkPermission(String cId) {
		if (!m_calendars.containsKey(cId))
			throw new RuntimeException(new ECalendarNotFound(cId));
	}

	static EventContent copy(EventContent src) {
		EventContent res = new EventContent();
		res.setHeader(src.m_header);
		res.setStartTime(null == src.getStartTime() ? null : new Date(src.getStartTime().getTime()));
		res.setEndTime(null == src.getEndTime() ? null : new Date(src.getEndTime().getTime()));
		res.setColorId(src.getColorId());
		res.setRecuring(src.getRecuring());
		res.setDescription(src.getDescription());
		return res;
	}
}

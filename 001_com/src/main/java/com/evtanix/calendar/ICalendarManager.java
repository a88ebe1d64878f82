/*
 * Declares the manager that CalendarServiceHandler's actions call: addCalendar for a file carrying
 * a calendar id, and modifyIssue for an issue in a given owner's calendar. It also gives access to
 * the ICalendar backend it uses. IssueEvents holds the ids of an issue's start and end events.
 */
package com.evtanix.calendar;

import com.evtanix.calendar.ICalendar.ECalendarIOException;
import com.evtanix.calendar.ICalendar.ECalendarNotFound;
import com.evtanix.calendar.ICalendar.EEventCancelled;
import com.evtanix.calendar.ICalendar.EEventNotFound;

public interface ICalendarManager {
    void addCalendar(long fileId) throws ECalendarIOException, ECalendarNotFound;

    IssueEvents modifyIssue(long parentId, long id) throws ECalendarIOException, EEventNotFound, EEventCancelled, ECalendarNotFound;

    ICalendar getCalendarApi();
    void setCalendarApi(ICalendar calendarApi);

    IssueEvents getIssueEvents(long parentId, long id);

    /**
     * Either event id may be null.
     */
    class IssueEvents{
        String m_startEvent;
        String m_endEvent;

        public String getStartEvent() {
            return m_startEvent;
        }

        public String getEndEvent() {
            return m_endEvent;
        }

        public IssueEvents(String st, String end) {
            m_startEvent = st;
            m_endEvent=end;
        }

        @Override
        public boolean equals(Object obj) {
            IssueEvents other = (IssueEvents) obj;
            // Both ids are compared null-safely, so two null ids count as equal.
            return eqEventId(m_startEvent, other.m_startEvent)&&eqEventId(m_endEvent, other.m_endEvent);
        }

        private boolean eqEventId(String id1, String id2) {
            // Reference equality also covers the case where both ids are null.
            if(id1==id2) return true;
            if(null==id1||null==id2) return false;
            return id1.equals(id2);
        }

        @Override
        public int hashCode() {
            //non perfect hash ;(
            int res=(null==m_startEvent?0:m_startEvent.hashCode())+(null==m_endEvent?0:m_endEvent.hashCode());
            // Nulls count as 0, and equal ids give equal sums, which keeps this consistent with
            // equals. Swapping start and end gives the same hash.
            return res;
        }
    }
}

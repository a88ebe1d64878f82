/*
 * Declares the calendar backend operations, keyed by string calendar and event ids, together with
 * the checked exceptions they report, and EventContent as the event data passed in and out. The
 * not-found and cancelled exceptions extend EInvalidArgument so callers can catch them together.
 * ECalendarIOException stands apart so that CalendarService can retry it while dropping the
 * others.
 */
package com.evtanix.calendar;

import com.beldevex.server.plugins.kernel.recurring.RTPeriod;

import java.util.Date;
import java.util.List;

public interface ICalendar {

    /**
     * Base of the errors where retrying the same ids cannot help.
     */
    public static class EInvalidArgument extends Exception{
        private static final long serialVersionUID = 473814723558076457L;
        public EInvalidArgument(String msg) {
            super(msg);
        }
    }

    public static class ECalendarNotFound extends EInvalidArgument{
        private static final long serialVersionUID = -2522032300717306184L;
        public ECalendarNotFound(String calId) {
            super( calId);
        }
    }

    /**
     * The message joins the calendar and event ids, for example "cal, evt".
     */
    public static class EEventNotFound extends EInvalidArgument{
        private static final long serialVersionUID = 1L;

        public EEventNotFound(String cId, String eventId) {
            super(String.format("%s, %s", cId, eventId));
        }
    }

    public static class EEventCancelled extends EInvalidArgument{
        private static final long serialVersionUID = 1L;

        public EEventCancelled(String cId, String eventId) {
            super(String.format("%s, %s", cId, eventId));
        }
    }

    /**
     * Wraps a transport failure and keeps it as the cause.
     */
    public static class ECalendarIOException extends Exception{

        private static final long serialVersionUID = 3001755897473766494L;
        public ECalendarIOException(Throwable e) {
            super(e);
        }
    }

    void checkCalendarExists(String calId) throws ECalendarNotFound;

    /**
     * Returns the new event's id.
     */
    String addEvent(String calId, EventContent cont) throws ECalendarIOException, ECalendarNotFound;

    void updateEvent(String calId, String eventId, EventContent cont) throws EEventNotFound, EEventCancelled, ECalendarIOException;

    /**
     * None of these four declare checked exceptions; GApiCalendar reports their failures as
     * runtime errors.
     */
    void dropEvent(String calId, String eventId);

    EventContent getEvent(String calId, String eventId) throws EEventNotFound, EEventCancelled, ECalendarIOException;

    List<String> getEventColors();

    void clean(String cId);

    void checkPermission(String cId);

    /**
     * Header, times, color and creator are package-visible fields that GApiCalendar's setContent
     * reads directly. There, a null end time means the start time, and a null color, description
     * or recurrence is left unset.
     */
    class EventContent{
        String m_header;
        Date m_startTime;
        Date m_endTime;
        String m_colorId=null;
        String m_creator;
        private RTPeriod m_recuringPeriod;
        private String m_descr;

        public void setHeader(String string) {
            m_header=string;
        }

        public Date getStartTime() {
            return m_startTime;
        }

        public void setStartTime(Date startTime) {
            m_startTime=startTime;

        }

        public Date getEndTime() {
            return m_endTime;
        }

        public void setEndTime(Date endTime) {
            m_endTime=endTime;
        }

        public void setColorId(String value) {
            m_colorId=value;
        }

        public String getColorId() {
            return m_colorId;
        }

        public void setCreator(String value) {
            m_creator=value;
        }

        public void setRecuring(RTPeriod period) {
            m_recuringPeriod=period;
        }

        public RTPeriod getRecuring() {
            return m_recuringPeriod;
        }

        public void setDescription(String value) {
            m_descr=value;
        }

        public String getDescription() {
            return m_descr;
        }
    }
}

/*
 * Implements ICalendar against the Google Calendar API using a service account. getClient builds
 * the client on its first call from server parameters, the account e-mail and a PKCS12 key stream,
 * and reuses it afterwards. Google errors are mapped to ICalendar exceptions: status 404 means a
 * calendar or event was not found, a cancelled status raises EEventCancelled, and other I/O
 * failures become ECalendarIOException or a rethrown error. setContent and getEvent translate
 * between EventContent and Event, carrying recurrence as a single RRULE FREQ value.
 */
package com.evtanix.calendar;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.beldevex.server.plugins.kernel.recurring.RTPeriod;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GApiCalendar implements ICalendar {

    /**
     * checkCalendarExists raises this runtime exception when token exchange fails, and
     * CalendarService logs it and drops the action.
     */
    public static class EGoogleServiceAccountIsNotSet extends RuntimeException{

        private static final long serialVersionUID = -8640181575546010053L;

        public EGoogleServiceAccountIsNotSet(String msg) {
            super(msg);
        }

        public EGoogleServiceAccountIsNotSet(Exception e) {
            super(e);
        }

        public EGoogleServiceAccountIsNotSet(String msg, Exception e){
            super(msg, e);
        }
    }

    /**
     * Extends the account-not-set exception, so any handler for the parent also catches a bad key.
     */
    public static class EGoogleServiceAccountPrivateKeyIsCorrupt extends EGoogleServiceAccountIsNotSet{
        private static final long serialVersionUID = -5097049841079804324L;

        public EGoogleServiceAccountPrivateKeyIsCorrupt(Exception e) {
            super(e);
        }
    }

    /**
     * Raised by checkPermission on status 403; its message is the calendar id.
     */
    public static class ENoPermissionForCalendar extends RuntimeException {
        private static final long serialVersionUID = 958801888516763991L;
        public ENoPermissionForCalendar(String cId) {
            super(cId);
        }
    }

    /** Global instance of the HTTP transport. */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /** Global instance of the JSON factory. */
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Instants are converted to DateTime using UTC.
     */
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");


    private GoogleCredential m_credential;

    /**
     * Null until the first getClient call succeeds.
     */
    private Calendar m_client;

    private Calendar createCalendarClient() throws IOException{
        IServerParameters srvParams = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
        // The key stream is closed in finally, even when reading the key or building the client
        // throws.
        InputStream keyStream = srvParams.getGoogleServiceAccountPrivateKey();
        try{
            // The scope grants read and write access to calendars.
            m_credential = new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT)
                    .setJsonFactory(JSON_FACTORY)
                    .setServiceAccountId(srvParams.getGoogleServiceAccountEMail())
                    .setServiceAccountScopes( Arrays.asList("https://www.googleapis.com/auth/calendar"))
                    .setServiceAccountPrivateKey(getPrivateKey(keyStream))
                    .build();

            return new Calendar.Builder(HTTP_TRANSPORT, JSON_FACTORY, m_credential)
                            .setApplicationName("ExampleApp/1.0")
                            .build();
        } finally {
            keyStream.close();
        }
    }

    private PrivateKey getPrivateKey(InputStream inputStream) {
        try {
            // Any failure here is wrapped as EGoogleServiceAccountPrivateKeyIsCorrupt: a wrong
            // store format, a wrong password, or a missing "privatekey" entry (null entry leading
            // to a NullPointerException).
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] password = "notasecret".toCharArray();
            ks.load(inputStream, password);
            KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)ks.getEntry("privatekey", protParam);
            PrivateKey myPrivateKey = pkEntry.getPrivateKey();
            return myPrivateKey;
        } catch (Exception e) {
            throw new EGoogleServiceAccountPrivateKeyIsCorrupt(e);
        }
    }

    /**
     * The two arrays are parallel: index 0 pairs DAILY with DAY, through index 3 pairing YEARLY
     * with YEAR. setContent and getEvent both rely on this alignment.
     */
    final static String[] FREQ_PERIODS=new String[]{"DAILY","WEEKLY","MONTHLY","YEARLY"};
    static RTPeriod[] RTPERIODS=new RTPeriod[]{RTPeriod.DAY,RTPeriod.WEEK,RTPeriod.MONTH,RTPeriod.YEAR};

    final static int NOT_FOUND_STATUS_CODE = 404;
    final static int FORBIDDEN_STATUS_CODE = 403;
    final static String EVENT_CANCELED_STATUS="cancelled";


    @Override
    public String addEvent(String calId, EventContent cont) throws ECalendarIOException, ECalendarNotFound {
        Event event = new Event();

        setContent(event, cont);
        try {
            // Returns the id that Google assigned, which callers keep for later updates and drops.
            Event res=getClient().events().insert(calId, event).execute();
            return res.getId();
        } catch(GoogleJsonResponseException e){
            // GoogleJsonResponseException is an IOException, so it must be caught first. Statuses
            // other than 404 become ECalendarIOException, which CalendarService retries.
            if (e.getStatusCode()==NOT_FOUND_STATUS_CODE) throw new ECalendarNotFound(calId);
            throw new ECalendarIOException(e);
        } catch (IOException e) {
            throw new ECalendarIOException(e);
        }
    }

    @Override
    public void updateEvent(String calId, String eventId, EventContent cont)
            throws EEventNotFound, EEventCancelled, ECalendarIOException
    {
        try {
            // The current event is fetched first so that fields setContent leaves alone keep their
            // server values, and a missing or cancelled event fails before the update is sent.
            Event event = innerGetEvent(calId, eventId);
            setContent(event, cont);
            getClient().events().update(calId, eventId, event).execute();

        } catch (IOException e) {
            throw new ECalendarIOException(e);
        }
    }

    private void setContent(Event event, EventContent cont) {
        event.setSummary(cont.m_header);

        DateTime start = new DateTime(cont.m_startTime, TIME_ZONE);
        event.setStart(new EventDateTime().setDateTime(start));
        // A null end time makes a zero-length event at the start time.
        Date endTime = null==cont.m_endTime?cont.m_startTime:cont.m_endTime;
        DateTime end = new DateTime(endTime, TimeZone.getTimeZone("UTC"));
        event.setEnd(new EventDateTime().setDateTime(end));

        // These calls replace the EventDateTime objects set above with copies that also carry a
        // time zone name. The instants are the same ones built from UTC.
        event.setStart(new EventDateTime().setDateTime(start).setTimeZone("Europe/Zurich"));
        event.setEnd(new EventDateTime().setDateTime(end).setTimeZone("Europe/Zurich"));

        // Color and description are written only when non-null, but recurrence below is always
        // assigned, and becomes null when no period is set.
        if(null!=cont.getColorId()) event.setColorId(cont.getColorId());

        List recurence=null;
        if(null!=cont.getRecuring()){
            // The period's db value indexes FREQ_PERIODS. For example, a value of 2 gives
            // "RRULE:FREQ=MONTHLY". Values outside 0..3 throw ArrayIndexOutOfBoundsException.
            String period = FREQ_PERIODS[cont.getRecuring().getDbValue()];
            recurence=Arrays.asList(String.format("RRULE:FREQ=%s", period));
        }
        event.setRecurrence(recurence);

        if(null!=cont.getDescription()) event.setDescription(cont.getDescription());
    }

    @Override
    public void dropEvent(String calId, String eventId) {
        try {
            // dropEvent declares no checked exceptions, so an IOException is handed to
            // ApiAlgs.rethrowException.
            getClient().events().delete(calId, eventId).execute();
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
    }

    @Override
    public EventContent getEvent(String calId, String eventId)
            throws EEventCancelled, EEventNotFound, ECalendarIOException
    {
        try {
            Event event = innerGetEvent(calId, eventId);
            EventContent res = new EventContent();
            res.setHeader(event.getSummary());
            // The end is read from the event as stored. No start-time default is applied here.
            res.setStartTime(new Date(event.getStart().getDateTime().getValue()));
            res.setEndTime(new Date(event.getEnd().getDateTime().getValue()));
            res.setColorId(event.getColorId());
            res.setDescription(event.getDescription());

            List<String> eventRecurence = event.getRecurrence();
            if(null!=eventRecurence&&eventRecurence.size()>0){
                // Only the first recurrence entry is read. For example,
                // "RRULE:FREQ=WEEKLY;INTERVAL=2" parses to {RRULE:FREQ=WEEKLY, INTERVAL=2}, index
                // 1 gives RTPeriod.WEEK, and a FREQ not in the list leaves recurrence unset.
                String rec0 = eventRecurence.get(0);
                Map<String, String> map = parseRecuringString(rec0);
                String period = map.get("RRULE:FREQ");
                int idx = Arrays.asList(FREQ_PERIODS).indexOf(period);
                if(idx>=0){
                    res.setRecuring(RTPERIODS[idx]);
                }
            }

            return res;
        } catch (IOException e) {
            throw new ECalendarIOException(e);
        }
    }

    private Map<String, String> parseRecuringString(String rec0) {
        // Every ;-separated part must split into exactly two pieces around '=', or assertTrue
        // fails with that part as its message.
        String[] vals = rec0.split(";");
        HashMap<String, String> res=new HashMap<String, String>();
        for(String s:vals){
            String[] pair=s.split("=");
            ApiAlgs.assertTrue(2==pair.length,s);
            res.put(pair[0], pair[1]);
        }
        return res;
    }

    private Event innerGetEvent(String calId, String eventId) throws EEventCancelled, EEventNotFound, IOException {
        try {
            Event event=getClient().events().get(calId, eventId).execute();
            // Google still returns cancelled events from get, so this check turns them into
            // EEventCancelled.
            if(event.getStatus().equals(EVENT_CANCELED_STATUS))
                throw new EEventCancelled(calId, eventId);
            return event;
        } catch (GoogleJsonResponseException e) {
            // A 404 means the event id is unknown in that calendar; other statuses go to
            // rethrowException.
            if (e.getStatusCode()==NOT_FOUND_STATUS_CODE)
                throw new EEventNotFound(calId, eventId);
            ApiAlgs.rethrowException(e);
        }

        return null;
    }

    @Override
    public void checkCalendarExists(String calId) throws ECalendarNotFound {
        try {
            // Existence is tested by fetching the calendar's metadata.
            getClient().calendars().get(calId).execute();
        } catch (TokenResponseException e) {
            // A failure to obtain an access token is reported as an unset service account, not as
            // a missing calendar.
            throw new EGoogleServiceAccountIsNotSet(calId, e);
        } catch(GoogleJsonResponseException e){
            ApiAlgs.getLog(this).trace(e);
            if (e.getStatusCode()==NOT_FOUND_STATUS_CODE) throw new ECalendarNotFound(calId);
            ApiAlgs.rethrowException(e);
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
    }

    private Calendar getClient() {
        try {
            // If creation throws, m_client stays null and the next call tries again.
            if(null==m_client)m_client=createCalendarClient();
            return m_client;
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
            return null;
        }
    }

    @Override
    public List<String> getEventColors() {
        try {
            Colors res = getClient().colors().get().execute();
            ArrayList<String> l = new ArrayList<String>();
            // Only the color ids, the keys of the event color map, are returned.
            l.addAll(res.getEvent().keySet());
            return l;
        } catch (IOException e1) {
            ApiAlgs.rethrowException(e1);
            return null;
        }
    }

    @Override
    public void clean(String cId) {
        Calendar client = getClient();
        try {
            // Deletes every event page by page. Each page's items are deleted before the next page
            // is fetched, and a null or empty page token ends the loop.
            Events events = client.events().list(cId).execute();
            while (true) {
                for (Event event : events.getItems()) {
                    ApiAlgs.getLog(this).trace("delete: "+event.getId()+", "+ event.getSummary());
                    client.events().delete(cId, event.getId()).execute();
                }
                String pageToken = events.getNextPageToken();
                if(pageToken == null || "".equals(pageToken))break;
                events = client.events().list(cId).setPageToken(pageToken).execute();
            }
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
    }

    @Override
    public void checkPermission(String cId) {
        EventContent cont = new EventContent();
        cont.setHeader("TEST_WRITER_ROLE");
        cont.setStartTime(new Date());
        cont.setEndTime(new Date());
        String eId=null;
        try {
            Event insEvent = new Event();
            insEvent.setSummary("TEST_WRITER_ROLE");
            DateTime start = new DateTime(new Date(), TIME_ZONE);
            insEvent.setStart(new EventDateTime().setDateTime(start));
            insEvent.setEnd(new EventDateTime().setDateTime(start));
            // Write access is probed by inserting a zero-length test event at the current time.
            // finally removes it again.
            Event res=getClient().events().insert(cId, insEvent).execute();
            eId = res.getId();

        } catch (GoogleJsonResponseException e){
            // Status 403 in the error details means the account cannot write to the calendar.
            if(FORBIDDEN_STATUS_CODE==e.getDetails().getCode()) throw new ENoPermissionForCalendar(cId);
            ApiAlgs.rethrowException(e);
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        } finally {
            // The test event is dropped only when the insert returned an id.
            if(null!=eId) dropEvent(cId, eId);
        }

    }

    public String getEventCreator(String cId, String eventId) throws EEventCancelled, EEventNotFound, IOException{
        Event e = innerGetEvent(cId, eventId);
        // Returns the creator's display name; cancelled or missing events raise as in
        // innerGetEvent.
        return e.getCreator().getDisplayName();
    }

    public static final int EVENT_KEY_SIZE=26;

}

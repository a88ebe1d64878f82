/*
 * Keeps an external calendar service, reached through an ICalendar implementation, in step with
 * issue files. Each issue gets up to two events, one at its start time and one at its due time,
 * and their external ids are stored per calendar/issue pair in the TGApiEventIds table through
 * TGApiEventIdsBL. addCalendar, modifyIssue and updateEvent first read the calendar file's
 * external id and colors with getCalendarInfo, then create, update or drop events and keep the
 * stored ids matching. addCalendar bulk-adds only issues that have no stored row, while
 * modifyIssue handles one issue, including its removal when closed or deleted.
 */
package com.evtanix.calendar;

import com.evtanix.recurring.TFilePeriod;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.recurring.RTPeriod;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarManager implements ICalendarManager {
    
    /**
     * Settings of one calendar file as read by getCalendarInfo: the file id used as the table key,
     * the external calendar id, and the color ids applied to start and due events.
     */
    static class CalendarInfo{
        long m_id;
        String m_gapiId;
        private String m_clrStartId;
        private String m_clrDueId;
        public CalendarInfo(long id, String gapiId, String clrStartId, String clrDueId) {
            m_id = id;
            m_gapiId = gapiId;
            m_clrStartId = clrStartId;
            m_clrDueId = clrDueId;
        }
    }
    
    /**
     * Thrown by updateEvent when the issue has no stored event row for the calendar.
     */
    static public class EIssueNotAddedToSync extends RuntimeException{
        private static final long serialVersionUID = -3185063941711277309L;
    }
    
    /**
     * Thrown by addCalendar when the calendar file has no external calendar id.
     */
    static class ECalendarIdIsNotSet extends RuntimeException{
        private static final long serialVersionUID = 7985927045132065950L;
    }
    
    static class ECalendarAlreadySynced extends RuntimeException{
        private static final long serialVersionUID = -6601564599119300061L;
    }
    
    
    static public class EIssueAlreadyAdded extends RuntimeException{
        private static final long serialVersionUID = -371913124770420433L;
    }
        
    /**
     * Maps a calendar/issue pair to the external ids of its start and due events.
     */
    static public class TGApiEventIds extends TableDef{
        public static FieldDef idCalendar = IIdDef.Helper.getFieldDef("id_calendar", true);
        public static FieldDef idIssue = IIdDef.Helper.getFieldDef("id_issue", true);
        public static FieldDef gapiStartEventId = FieldDef.createStringField("gapi_start_event_id", FieldDef.ColumnType.CHAR, 26, false, null);
        public static FieldDef gapiEndEventId = FieldDef.createStringField("gapi_end_event_id", FieldDef.ColumnType.CHAR, 26, false, null);
        
        public TGApiEventIds(){
            addField(1, idCalendar);
            addField(2, idIssue);
            addField(3, gapiStartEventId);
            addField(4, gapiEndEventId);
            
            // The composite key allows at most one row per calendar/issue pair, which is why
            // updateIssueContent deletes the old row before inserting the new one.
            addPrimaryKey(5, "pk", new String[]{idCalendar.getName(), idIssue.getName()});
        }
    }
    
    public static class TGApiEventIdsBL extends BusinessLogic{
        @Override
        public Class getTable() {
            return TGApiEventIds.class;
        }
        
        public void addRecord(long idCalendar, long idIssue,String startEventId, String endEventId){
            IName[] fields = new IName[]{TGApiEventIds.idCalendar, TGApiEventIds.idIssue, TGApiEventIds.gapiStartEventId, TGApiEventIds.gapiEndEventId};
            Object[] values = new Object[]{idCalendar, idIssue, startEventId, endEventId};
            insert(fields, values);
        }
        
        /**
         * Returns null when the pair has no row; only the first row is read, and the primary key
         * allows no second one.
         */
        public IssueEvents getEventId(long idCalendar, long idIssue){
            ResSet resSet = select(new IName[]{TGApiEventIds.gapiStartEventId, TGApiEventIds.gapiEndEventId}, new IName[]{TGApiEventIds.idCalendar, TGApiEventIds.idIssue},
                    new Object[]{idCalendar, idIssue});
            IssueEvents issueEvents = null;
            if(resSet.next())
                issueEvents = new IssueEvents(resSet.getString(1), resSet.getString(2));
            return issueEvents;
        }
        
        /**
         * Keyed by issue id; addCalendar uses the key set to skip issues that already have events.
         */
        public Map<Long,IssueEvents> getCalendarEvents(long idCalendar){
            ResSet resSet = select(new IName[]{TGApiEventIds.idIssue, TGApiEventIds.gapiStartEventId, TGApiEventIds.gapiEndEventId}, new IName[]{TGApiEventIds.idCalendar},
                    new Object[]{idCalendar});
            Map<Long,IssueEvents> res = new HashMap<Long, IssueEvents>();
            while(resSet.next()){
                long idIssue = resSet.getLong(1);
                IssueEvents issueEvents = new IssueEvents(resSet.getString(2), resSet.getString(3));
                res.put(idIssue, issueEvents);
            }
            return res;
        }
        
        /**
         * Removes only the stored row, and callers drop the external events themselves when that
         * is wanted.
         */
        public void dropRecord(long idCalendar, long idIssue) {
            delete(new IName[]{TGApiEventIds.idCalendar, TGApiEventIds.idIssue}, new Object[]{idCalendar, idIssue});
            
        }
    }
    
    
    /**
     * Its class name is the target type of the collection view that lists a calendar's issues.
     */
    static final Class ISSUE_FILETYPE = FTIssue.class;
    /**
     * Used for every external call; setCalendarApi can replace it, which affects all later calls
     * on this instance.
     */
    private ICalendar m_calApi = new GApiCalendar();
    
    /**
     * The column order fixes the flat layout of view results (id, name, start, due, period);
     * addCalendar reads offsets 0 to 4 in this order, so reordering breaks its casts.
     */
    static final String[] REQ_FIELDS = new String[] {TFile.id.getName(), TFile.name.getName(), 
        TFileWorkflow.start_datetime.getName(), TFileWorkflow.due_datetime.getName(), TFilePeriod.period.getName()};
    
    /* (non-Javadoc)
     * @see com.evtanix.calendar.ICalendarManager#addCalendar(long)
     */
    @Override
    public void addCalendar(long calendarFileId) throws ICalendar.ECalendarIOException, ICalendar.ECalendarNotFound{

        CalendarInfo ci = getCalendarInfo(calendarFileId);
        if(null==ci)
            throw new ECalendarIdIsNotSet();
        // Checks the external calendar before any event is created, so a missing calendar fails
        // with nothing written.
        m_calApi.checkCalendarExists(ci.m_gapiId);
        
        List issueValues = getCalendarIssueValues(calendarFileId);

        TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
        Map<Long, IssueEvents> events = cb.getCalendarEvents(ci.m_id);

        // View values come back as one flat list, so the row count is size divided by five; for
        // example, 15 values give 3 issues, and the third starts at index 10.
        int len = issueValues.size()/REQ_FIELDS.length;
        for(int i =0; i < len; i++){
            int pos = i*REQ_FIELDS.length;
            Long idIssue = (Long)issueValues.get(pos);

            String name = (String) issueValues.get(pos+1);
            Long startDateTime = (Long)issueValues.get(pos+2);
            Long dueDateTime = (Long)issueValues.get(pos+3);
            Integer period = (Integer)issueValues.get(pos+4);
            
            // Issues already mapped are left untouched here, and changing their events is left to
            // modifyIssue and updateEvent.
            IssueEvents eventsExists = events.get(idIssue);
            if(null==eventsExists){
                addEventContent(ci, idIssue, name, startDateTime, dueDateTime, period);
            }
        }
    }
    
    /**
     * Lists the issues in the NOT_STARTED, OPEN or WAITING state as flat REQ_FIELDS rows: for a
     * user file, issues assigned to or followed up by that user, and otherwise the issues whose
     * parent is the calendar file.
     */
    private List getCalendarIssueValues(long calendarFileId) {
        IFileApi.IGeneral fileApi = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        IFileApi.ParentsInfo pi = fileApi.getParentsInfo(calendarFileId);
        CollectionViewRequest cvr = new CollectionViewRequest();
        cvr.setTarget(ISSUE_FILETYPE.getName());
        cvr.setColumns(Arrays.asList(REQ_FIELDS));
        cvr.getWhereExprs().add(new WhereExpr.ExprIn(TFile.state.getName(), new Object[]{FTFile.State.NOT_STARTED.getDbValue(),FTFile.State.OPEN.getDbValue(), FTFile.State.WAITING.getDbValue() } ));
        
        List issueValues;
        // A user calendar has no child issues, so the parent filter is cleared and issues are
        // matched by user fields instead.
        if(pi.getCollectionType() == SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey()){
            cvr.setParentId(null);
            cvr.getWhere().put(TFileWorkflow.assignee_id.getName(), calendarFileId);
            Set<Long> ids = new HashSet<Long>();
            issueValues = new ArrayList();
            LongListResponse llr = fileApi.view(cvr);
            for (int row = 0; row < llr.getRowsNumber(); row++) {
                // Column 0 is TFile.id, the first of REQ_FIELDS.
                ids.add((Long) llr.getCell(row, 0));
            }
            issueValues.addAll(llr.values());
            
            // Clearing the map drops the assignee condition so the next query matches on follow-up
            // alone; the state filter stays because it sits in the separate where-expression list.
            cvr.getWhere().clear();
            cvr.getWhere().put(TFileWorkflow.follow_up_id.getName(), calendarFileId);
            llr = fileApi.view(cvr);
            for (int row = 0; row < llr.getRowsNumber(); row++) {
                // skip issues already taken as assignee
                if(!ids.contains((Long) llr.getCell(row, 0))){
                    // An issue both assigned to and followed up by the user is therefore listed
                    // once, under its assignee row.
                    issueValues.addAll(responseRow(llr.values(), row, REQ_FIELDS.length));
                }
            }
        }else{
            cvr.setParentId(calendarFileId);
            issueValues = fileApi.view(cvr).values();
        }
        return issueValues;
    }

    /**
     * Returns a view of one row's values; with a row length of 5, row 3 covers indices 15 to 19,
     * since the subList end index 20 is exclusive.
     */
    private Collection responseRow(List<Object> values, int row, int rowLen) {
        int pos = row * rowLen;
        return values.subList(pos, pos+rowLen);
    }


    /**
     * Updates or creates each of the two events, with column being the issue id. The stored row is
     * rewritten only when the resulting id pair differs from the stored one by IssueEvents.equals,
     * which happens when an event was newly created.
     */
    private IssueEvents updateIssueContent(CalendarInfo ci, Long column, IssueEvents oldEvents, String name, Long startDateTime, Long dueDateTime, Integer rt) throws ICalendar.ECalendarIOException, ICalendar.EEventNotFound,
            ICalendar.EEventCancelled, ICalendar.ECalendarNotFound {
        String startEventId = updateEventContent(ci.m_gapiId, oldEvents.m_startEvent, name, startDateTime, ci.m_clrStartId, rt, column);
        String endEventId = updateEventContent(ci.m_gapiId, oldEvents.m_endEvent, name, dueDateTime, ci.m_clrDueId, rt, column);
        IssueEvents newEvents = new IssueEvents(startEventId, endEventId);
        
        if(!newEvents.equals(oldEvents)){
            TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
            cb.dropRecord(ci.m_id, column);
            cb.addRecord(ci.m_id, column, newEvents.m_startEvent, newEvents.m_endEvent);
        }
        return newEvents;
    }

    /**
     * Creates the event when no external id is known, and otherwise updates it in place. A null
     * date does nothing and returns the old id unchanged, so an existing event is kept rather than
     * removed.
     */
    private String updateEventContent(String calendarAppId, String eventAppId, String name, Long dt, String colorId, Integer rt, long fileId) throws ICalendar.ECalendarIOException, ICalendar.EEventNotFound, ICalendar.EEventCancelled, ICalendar.ECalendarNotFound{
        if(null!=dt){
            ICalendar.EventContent ec = eventContent(name, dt, dt, colorId, rt, fileId);
            if(null==eventAppId)
                eventAppId = m_calApi.addEvent(calendarAppId, ec);
            else
                m_calApi.updateEvent(calendarAppId, eventAppId, ec);
        }
        return eventAppId;
    }

    /**
     * Creates an event for each non-null date and leaves that id null otherwise. The row is
     * inserted even when both ids are null, so addCalendar will not try such an issue again.
     */
    private IssueEvents addEventContent(CalendarInfo ci, long idIssue, String name, Long startDateTime, Long dueDateTime, Integer rt) throws ICalendar.ECalendarIOException, ICalendar.ECalendarNotFound{
        String startEventId = null, dueEventId = null;
        if(null!=startDateTime){
            ICalendar.EventContent ec = eventContent(name, startDateTime, startDateTime, ci.m_clrStartId, rt, idIssue);
            startEventId = m_calApi.addEvent(ci.m_gapiId, ec);
        }
        if(null!=dueDateTime){
            ICalendar.EventContent ec = eventContent(name, dueDateTime, dueDateTime, ci.m_clrDueId, rt, idIssue);
            dueEventId = m_calApi.addEvent(ci.m_gapiId, ec);
        }

        IssueEvents eventsId = new IssueEvents(startEventId, dueEventId);
        TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
        // Plain insert, so the caller must make sure no row exists for the pair; modifyIssue drops
        // it first when retrying.
        cb.addRecord(ci.m_id, idIssue, eventsId.m_startEvent, eventsId.m_endEvent);
        return eventsId;
    }
    

    /* (non-Javadoc)
     * @see com.evtanix.calendar.ICalendarManager#modifyIssue(long, long)
     */
    @Override
    public IssueEvents modifyIssue(long calendarId, final long idIssue)
            throws ICalendar.ECalendarIOException, ICalendar.EEventNotFound, ICalendar.EEventCancelled,
            ICalendar.ECalendarNotFound {

        // Unlike addCalendar, a calendar without an external id is ignored here and null is
        // returned.
        CalendarInfo ci = getCalendarInfo(calendarId);
        if (null == ci)
            return null;

        TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
        IssueEvents events = cb.getEventId(ci.m_id, idIssue);

        IFileApi.IGeneral fileApi = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        // The field order here fixes the res indices: state at 4 and the active flag at 5.
        Object[] res = fileApi.getFileFields(idIssue, new IName[] { TFile.name, TFileWorkflow.start_datetime, TFileWorkflow.due_datetime, TFilePeriod.period, TFile.state, TFile.is_active });
        String name = (String) res[0];
        Long startDateTime = (Long) res[1];
        Long dueDateTime = (Long) res[2];
        Integer rt = (Integer) res[3];

        // A closed or deleted issue leaves the calendar: its events and their row are dropped.
        if (FTFile.State.CLOSED.equals(FTFile.State.fromDbValue(res[4])) || TFUtils.equals(0, TFUtils.asInteger(res[5]))) {
            // With no stored row nothing was synced, so there is nothing to drop; null is returned
            // either way.
            if (null != events) {
                if (null != events.m_startEvent)
                    m_calApi.dropEvent(ci.m_gapiId, events.m_startEvent);
                if (null != events.m_endEvent)
                    m_calApi.dropEvent(ci.m_gapiId, events.m_endEvent);
                cb.dropRecord(ci.m_id, idIssue);
            }
            return null;
        }

        IssueEvents newEvents;
        if (null != events){
            try {
                newEvents = updateIssueContent(ci, idIssue, events, name, startDateTime, dueDateTime, rt);
            } catch (ICalendar.EInvalidArgument e) {
                ApiAlgs.getLog(this).info("Calendar: problems with update, trying to re-insert", e);
                cb.dropRecord(ci.m_id, idIssue);
                newEvents = addEventContent(ci, idIssue, name, startDateTime, dueDateTime, rt);
            }
        }
        else{
            newEvents = addEventContent(ci, idIssue, name, startDateTime, dueDateTime, rt);
        }
        return newEvents;
    }
    

    /**
     * Every caller passes the same time as start and end, so each event is a single instant. The
     * description puts the issue's path above its file URL, and recurrence is set only when the
     * period field is non-null.
     */
    private ICalendar.EventContent eventContent(String name, Long dt, Long endDt, String colorId, Integer rt, long fileId) {
        PathCalculator pathCalculator = PathCalculator.pathToFirstProjectCalc();
        final IServerParameters sparams = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
        ICalendar.EventContent ec = new ICalendar.EventContent();
        ec.setHeader(name);
        ec.setStartTime(new Date(dt));
        ec.setEndTime(new Date(endDt));
        ec.setColorId(colorId);
        String desc = String.format("%s\n%s", pathCalculator.getPath(fileId), sparams.getFileUrl(fileId));
        ec.setDescription(desc);
        if (null != rt)
            ec.setRecuring(RTPeriod.fromDbValue(rt));
        return ec;
    }

    /**
     * Returns null when the external id field is null; the color ids are passed on as read and may
     * themselves be null.
     */
    private CalendarInfo getCalendarInfo(long calendarId) {
        IFileApi.IGeneral fileApi = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        Object[] fieldsDefs = new Object[] { FTFile.f_calendar_gapi_id, FTFile.f_calendar_color_start_id, FTFile.f_calendar_color_due_id };
        Object[] calFields = fileApi.getFileFields(calendarId, fieldsDefs);
        if (null == calFields[0])
            return null;

        return new CalendarInfo(calendarId, (String) calFields[0], (String) calFields[1], (String) calFields[2]);
    }

    
    /**
     * Like modifyIssue but stricter: it ignores the issue's state and throws EIssueNotAddedToSync
     * instead of creating events when the issue has no stored row.
     */
    public IssueEvents updateEvent(long calendarId, long idIssue) throws ICalendar.ECalendarIOException, ICalendar.EEventNotFound, ICalendar.EEventCancelled, ICalendar.ECalendarNotFound{
        CalendarInfo ci = getCalendarInfo(calendarId);
        if(null==ci)
            return null;
        
        IFileApi.IGeneral fileApi = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        Object[] res = fileApi.getFileFields(idIssue, new IName[]{TFile.name, TFileWorkflow.start_datetime, TFileWorkflow.due_datetime, TFilePeriod.period});

        String name = (String)res[0];
        Long startDateTime = (Long)res[1];
        Long dueDateTime = (Long)res[2];
        Integer rt = (Integer)res[3];

        TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
        IssueEvents eventId = cb.getEventId(ci.m_id, idIssue);
        if(null==eventId)
            throw new EIssueNotAddedToSync();
        // New events may still be created here for dates that had no event before, and the row is
        // then rewritten.
        return updateIssueContent(ci, idIssue, eventId, name, startDateTime, dueDateTime, rt);
    }


    @Override
    public ICalendar getCalendarApi() {
        return m_calApi;
    }


    @Override
    public void setCalendarApi(ICalendar calApi) {
        m_calApi = calApi;
    }


    @Override
    public IssueEvents getIssueEvents(long calendarFileId, long column) {
        TGApiEventIdsBL cb = ISrvSmartTran.Helper.instantiateBL(TGApiEventIdsBL.class);
        return cb.getEventId(calendarFileId, column);
    }

}

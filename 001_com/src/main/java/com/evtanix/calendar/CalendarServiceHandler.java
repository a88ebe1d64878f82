/*
 * Turns a changed file row into calendar actions and runs them against an ICalendarManager.
 * Actions are Serializable so that CalendarService can put them into its database queue for a
 * retry. fromTDRow yields an AddCalendar when the row carries the calendar id field, and one
 * ModifyIssue per related owner when the row has the issue filetype. doCycle applies an action
 * using the manager set through setCalendarManager.
 */
package com.evtanix.calendar;

import com.evtanix.calendar.ICalendar.ECalendarIOException;
import com.evtanix.calendar.ICalendar.ECalendarNotFound;
import com.evtanix.calendar.ICalendar.EEventCancelled;
import com.evtanix.calendar.ICalendar.EEventNotFound;
import com.evtanix.calendar.ICalendar.EInvalidArgument;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData.Field;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData.Row;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.utils.ApiStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarServiceHandler {

    /**
     * Each action carries only ids; the manager receives the data when the action is applied.
     */
    public interface ICalendarAction extends Serializable{
        void apply(ICalendarManager cm) throws ECalendarIOException, ECalendarNotFound, EEventNotFound, EEventCancelled;
    }

    static class AddCalendar implements ICalendarAction{
        private static final long serialVersionUID = -621161417430081548L;
        long m_fileId;

        public AddCalendar(long fileId) {
            m_fileId=fileId;
        }

        public long getFileId(){
            return m_fileId;
        }

        @Override
        public void apply(ICalendarManager cm) throws ECalendarIOException, ECalendarNotFound {
            cm.addCalendar(m_fileId);
        }

        @Override
        public String toString() {
            return String.format("Add calendar, File: %d", m_fileId);
        }
    }

    /**
     * The first id is passed to modifyIssue as the calendar side: the issue's parent, its assignee
     * or its follow-up. The second id is the issue itself.
     */
    static class ModifyIssue implements ICalendarAction{
        private static final long serialVersionUID = -381863848469033897L;
        private long m_id;
        private long m_parentId;

        /**
         * Arguments come as parent then issue, the reverse of the field order.
         */
        public ModifyIssue(long parentId, long id) {
            m_id = id;
            m_parentId = parentId;
        }

        public long getId() {
            return m_id;
        }

        @Override
        public void apply(ICalendarManager cm) throws ECalendarIOException, EEventNotFound, EEventCancelled, ECalendarNotFound {
            cm.modifyIssue(m_parentId, m_id);
        }

        public long getParentId() {
            return m_parentId;
        }

        @Override
        public String toString() {
            return String.format("Calendar event update. Calendar Id: %d, Event Id: %d", m_parentId, m_id);
        }
    }

    ICalendarManager m_calendarManager;
    private long m_issueFiletype;

    List<ICalendarAction> fromTDRow(Row row){
        // Only the presence of the field in the changed row matters here; its value is not read.
        Field gapiIdField = row.get(FTFile.f_calendar_gapi_id.getId());
        List<ICalendarAction> res = new ArrayList<ICalendarAction>();
        // A row can yield both an AddCalendar and ModifyIssue actions.
        if(null!=gapiIdField)res.add(new AddCalendar(row.getRowId()));
        // Comparing boxed Long values means a null filetype id simply fails to match.
        if(Long.valueOf(m_issueFiletype).equals(row.getFiletypeId())){
            Long issueId = row.getRowId();
            res.add(new ModifyIssue(row.getParentId(), issueId));
            IGeneral fileApi = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
            // Values come back in the order the fields are requested, so vals[0] is the assignee
            // and vals[1] is the follow-up. Both are cast to Long.
            Object[] vals = fileApi.getFileFields(issueId, TFileWorkflow.assignee_id, TFileWorkflow.follow_up_id);
            Long assigneeId = (Long) vals[0];
            Long followUpId = (Long) vals[1];
            // Example: issue 42 with parent 7, assignee 9 and follow-up 9 yields (7,42), (9,42)
            // and (9,42). Duplicates are kept.
            if(null!=assigneeId)res.add(new ModifyIssue(assigneeId, issueId));
            if(null!=followUpId)res.add(new ModifyIssue(followUpId, issueId));
        }
        return res;
    }

    /**
     * The not-found and cancelled exceptions declared by apply all extend EInvalidArgument, so
     * this throws clause covers them.
     */
    public void doCycle(ICalendarAction item) throws ECalendarIOException, EInvalidArgument {
        item.apply(m_calendarManager);
    }

    public ICalendarManager getCalendarManager() {
        return m_calendarManager;
    }

    public void setCalendarManager(ICalendarManager calendarManager) {
        m_calendarManager = calendarManager;
    }

    public void setIssueFiletype(long value){
        m_issueFiletype=value;
    }
}

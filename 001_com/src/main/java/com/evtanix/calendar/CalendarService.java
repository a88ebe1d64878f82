/*
 * Runs queued calendar work as the system user. Each dequeued item is either a TransactionData,
 * whose rows CalendarServiceHandler turns into calendar actions, or a single ICalendarAction that
 * was queued earlier. init must run before doCycle, because it builds the handler and gives it the
 * calendar manager and the issue filetype id. An action that fails with ECalendarIOException goes
 * back into this service's own queue, while other checked failures are only logged.
 */
package com.evtanix.calendar;

import com.evtanix.calendar.CalendarServiceHandler.ICalendarAction;
import com.evtanix.calendar.GApiCalendar.EGoogleServiceAccountIsNotSet;
import com.evtanix.calendar.ICalendar.ECalendarIOException;
import com.evtanix.calendar.ICalendar.EInvalidArgument;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData.Row;
import com.beldevex.server.plugins.kernel.services.QueuedService;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.List;

public class CalendarService extends QueuedService{
    /**
     * Created in init; it stays null until init has run.
     */
    private CalendarServiceHandler m_csHandler;

    public CalendarService() {
        // The reserved calendar service key becomes this service's id, and processAction uses that
        // id to find the queue for retries.
        super(SrvApiConsts.ReservedKeys.SRV_CALENDAR_SERVICE.getKey());
    };

    public CalendarService(long srvId) {
        super(srvId);
    };

    @Override
    public void init() {
        super.init();
        ICalendarManager cm = (ICalendarManager) ApiStack.getInterface(ICalendarManager.class);
        m_csHandler= new CalendarServiceHandler();
        m_csHandler.setCalendarManager(cm);
        m_csHandler.setIssueFiletype(Helper.getFiletypeId(FTIssue.class));
    }

    public void doCycle() throws Throwable {
        Object data = m_item;

        // The push is paired with popUser in finally, so the user stack is restored even when
        // processAction rethrows a RuntimeException.
        ICurrentUser.Helper.pushSystem();
        try {
            if(data instanceof TransactionData){
                TransactionData td = (TransactionData) data;
                // A single row can yield several actions, and they run in the order fromTDRow
                // returns them.
                for(Row row: td.values()){
                    List<ICalendarAction> csActions = m_csHandler.fromTDRow(row);
                    for(ICalendarAction csAction:csActions){
                        processAction(csAction);
                    }
                }
            }else if (data instanceof ICalendarAction){
                processAction( (ICalendarAction) data);
            }
        } finally {
            ICurrentUser.Helper.popUser();
        }
    }

    private void processAction(ICalendarAction csAction)  {
        try {
            m_csHandler.doCycle(csAction);
        } catch (ECalendarIOException e) {
            // put the action back into the queue to retry it later
            IDbQueue dbQueue = ((IDbQueueFactory) ApiStack.getInterface(IDbQueueFactory.class)).getDbQueue(getId());
            dbQueue.put(csAction);
            ApiAlgs.getLog(this).error(csAction.toString(), e);
        } catch (EGoogleServiceAccountIsNotSet e) {
            ApiAlgs.getLog(this).info(csAction.toString(), e);
        } catch (RuntimeException re) {
            ApiAlgs.getLog(this).error(csAction.toString());
            throw re;
        } catch (EInvalidArgument e) {
            ApiAlgs.getLog(this).error(csAction.toString(), e);
        }
    }
}

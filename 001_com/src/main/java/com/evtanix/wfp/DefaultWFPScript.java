/*
 * Holds the script hooks of the default workflow package: a before-transition hook that fills
 * empty people fields, and a notification message builder. pk_beforeTransition reads the issue's
 * current field values and puts the values to set into a response object instead of writing them
 * itself. pk_n10n_buildMessage chooses title and body templates by whether the recipient is the
 * actor, then fills them with row-context values through MessageFormat. The status keys repeat the
 * values of DefaultWFP's constants.
 */
package com.evtanix.wfp;

import com.evtanix.n10n.N10nMessage;
import com.evtanix.n10n.N10nRowContext;
import com.evtanix.n10n.N10nRowProcessor;
import com.evtanix.n10n.N10nUserInfo;
import com.evtanix.wfp.intf.WFPBeforeTransitionContext;
import com.evtanix.wfp.intf.WFPBeforeTransitionResponse;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class DefaultWFPScript {

    public static String STATUS_INACTIVE_KEY = "Inactive";
    public static String STATUS_EXECUTION_KEY = "Execution";
    public static String STATUS_COMPLETED_KEY = "Completed";
    public static String STATUS_APPROVAL_KEY = "Approval";
    public static String STATUS_UNCLEAR_KEY = "Unclear";
    public static String STATUS_ACCEPTANCE_KEY = "Acceptance";
    
    /**
     * Entering one of these statuses fills an empty responsible (follow_up_id). Entering a status
     * in statusesToChangeAssignee fills an empty assignee.
     */
    public static String[] statusesToChangeResponsible = new String[] {
        STATUS_APPROVAL_KEY, STATUS_UNCLEAR_KEY
    };
    
    public static String[] statusesToChangeAssignee = new String[] { STATUS_EXECUTION_KEY };
    
    public static WFPBeforeTransitionResponse pk_beforeTransition(WFPBeforeTransitionContext tc) {
        WFPBeforeTransitionResponse res = new WFPBeforeTransitionResponse();
        
        final IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);

        List changeResponsibleList = Arrays.asList(statusesToChangeResponsible);
        // Only the new status's key is checked, never the old one. A responsible that is already
        // set is kept, and an empty one becomes the file's creator.
        if (changeResponsibleList.contains(tc.getNewStatus().getKey())) {
            Object responsibleId = gen.getTableField(tc.getIssueId(), TFileWorkflow.class.getName(), TFileWorkflow.follow_up_id.getName());
            if (null == responsibleId) {
                Object creatorId = gen.getTableField(tc.getIssueId(), TFile.class.getName(), TFile.creator.getName());
                res.getNewFieldValues().put(TFileWorkflow.follow_up_id.getName(), creatorId);
            }
        }
        
        List changeAssigneeList = Arrays.asList(statusesToChangeAssignee);
        if (changeAssigneeList.contains(tc.getNewStatus().getKey())) {
            Object assigneeId = gen.getTableField(tc.getIssueId(), TFileWorkflow.class.getName(), TFileWorkflow.assignee_id.getName());
            if (null == assigneeId) {
                // An empty assignee becomes the user performing the transition, except for the
                // reserved SYSTEM user. Transitions run as that user leave the assignee empty.
                Long currentUserId = ICurrentUser.Helper.getCurrentUserID();
                if (!currentUserId.equals(SrvApiConsts.ReservedKeys.SYSTEM.getKey())) {
                    res.getNewFieldValues().put(TFileWorkflow.assignee_id.getName(), currentUserId);
                }
            }            
        }
        
        return res;
    }
    
    public static String N10N_BASE_KEY = "com.evtanix.wfp.DefaultWFP.stringResources.n10n"; 
    public static String N10N_TITLE_KEY = N10N_BASE_KEY + ".title";
    public static String N10N_BODY_KEY = N10N_BASE_KEY + ".body";

    public static N10nMessage pk_n10n_buildMessage(Boolean isActorMessage, ExWFPNotification n, N10nRowProcessor rp, N10nUserInfo ui) {
        final N10nRowContext rc = rp.getRowContext();
        
        // Template placeholders {0} to {8} map to these positions in order: server name, server
        // URL, status name, file name, file URL, author name, author email, comment or
        // description, and recipient name.
        Object[] args = new Object[] { 
                rc.sp.getServerName(),
                rc.sp.getServerUrl(),
                n.getStatus().getLocalizedName(),
                rc.causeFile.name,
                rc.causeFile.URL,
                rc.author.name,
                rc.author.email,
                rc.updateComment != null ? rc.updateComment : (rc.causeFile.descr != null ? rc.causeFile.descr : ""), // comment if present or description
                ui.name
        };
        
        // For example, an actor's title key becomes
        // com.evtanix.wfp.DefaultWFP.stringResources.n10n.title.actor.
        final String suffix = isActorMessage ? ".actor" : ".notActor"; 
        
        final String titleKey = N10N_TITLE_KEY + suffix;
        final String bodyKey = N10N_BODY_KEY + suffix;
        
        final String titleTemplate = rc.sbc.getString("qualified", titleKey, "title");
        final String bodyTemplate = rc.sbc.getString("qualified", bodyKey, "body");
        
        N10nMessage m = new N10nMessage();
        m.setTitle(MessageFormat.format(titleTemplate, args));
        m.setBody(MessageFormat.format(bodyTemplate, args));

        
        return m;
    }

}

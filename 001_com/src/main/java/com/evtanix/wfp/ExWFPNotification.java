/*
 * Decides whether a changed row should raise a workflow notification, and if so for which users
 * and with which message. init sorts the row into one of the four N10N_TYPE cases. It uses whether
 * the row is new, the cause, extendee and subscription file types, and which workflow fields the
 * row carries. It then loads the workflow, status and script methods and fills the actor sets.
 * buildN10nMessage relies on a successful init, because it reads the type and the implicit users
 * before delegating to pk_n10n_buildMessage.
 */
package com.evtanix.wfp;

import com.evtanix.n10n.N10nMessage;
import com.evtanix.n10n.N10nRowProcessor;
import com.evtanix.n10n.N10nUserInfo;
import com.evtanix.n10n.PKEPNotification;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFPBox;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.evtanix.wfp.scripts.WFPScriptMethods;
import com.beldevex.server.plugins.kernel.files.FTAssistant;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Concrete N10n processor for WFP plugin
 *
 */
public class ExWFPNotification extends PKEPNotification {
	/**
	 * Users chosen by init to be notified: actors whose box is Inbox (any box for new comments),
	 * and for UPDATED_ACTORS only the changed actors; null ids never enter.
	 */
	Set<Long> m_implicitUsers;
	/**
	 * Every actor returned by calcActors for the current status, whatever its box.
	 */
	Set<Long> m_allActors;
	/**
	 * Non-null new assignee, follow-up or assistant ids; created only on the paths that can yield
	 * UPDATED_ACTORS.
	 */
	Set<Long> m_changedActors;
	/**
	 * Type of notification
	 *
	 */
	public enum N10N_TYPE {
		/**
		 * New issue inserted
		 */
		NEW_ISSUE, 
		/**
		 * New comment to issue inserted
		 */
		NEW_COMMENT_TO_ISSUE, 
		/**
		 * Workflow status was updated on issue
		 */
		UPDATED_STATUS, 
		/**
		 * Workflow actors were changed (assignee, responsible or a new assistant)
		 */
		UPDATED_ACTORS}
	/**
	 * Stays null if init returns false before classifying the row.
	 */
	private N10N_TYPE m_n10nType;
	
	private WFPWorkflow m_workflow;
	/**
	 * Script methods looked up by the parent id of this workflow and of the default workflow;
	 * pk_n10n_buildMessage tries them in that order.
	 */
	private WFPScriptMethods m_wfpMethods, m_defWfpMethods;
	private WFPStatus m_status;

	@Override
	public Set<Long> getImplicitUsers() {
		        	return m_implicitUsers;
		        }

	void addIfNotNull(Set set, Long id){
		if(null == id) return;
		set.add(id);		
	}
	
	/**
	 * The field's new value is cast to Long, so a non-Long value throws ClassCastException; a null
	 * field is ignored.
	 */
	@SuppressWarnings("unchecked")
	void addIfNotNull(Set set, TransactionData.Field field){
		if(null == field) return;
		addIfNotNull(set, (Long) field.getNew());		
	}
	
	/**
	 * Returns true only when a notification should be sent. The branches are tested in order, so a
	 * new row extending an assistant file counts as an actor change even if its cause file is
	 * active.
	 */
	@Override
	public boolean init(N10nRowProcessor rp) {
		IFiletype ftCause = rp.getRowContext().causeFile.fileType;
		// With no extendee file, ftExtendee is null and the assistant branch is skipped.
		IFiletype ftExtendee =  rp.getRowContext().extendeeFile==null?null:rp.getRowContext().extendeeFile.fileType;
		
		// flag 32: active file type
		boolean activeCause =  ftCause.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED);
		
		IFiletype ftSubscr =  rp.getRowContext().subscriptionFile.fileType;
		boolean activeSubscr =  ftSubscr.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED);

		Long wfFieldsId = null;
		
		if (rp.getRow().isNew() && ftExtendee!=null && ftExtendee.getName().equals(FTAssistant.class.getName())){
			Long fieldId_assistant_id = ftExtendee.getField(com.beldevex.server.plugins.kernel.files.FTAssistant.f_assistant_id.getName()).getId();
	
			m_n10nType = N10N_TYPE.UPDATED_ACTORS;
			m_changedActors = new HashSet<Long>();
			
			addIfNotNull(m_changedActors, rp.getRow().get(fieldId_assistant_id));

	        // Setting this here stops the later default choice of file from overriding it.
	        wfFieldsId = rp.getRowContext().subscriptionFile.id;
		}else if (rp.getRow().isNew() && activeCause){
			m_n10nType = N10N_TYPE.NEW_ISSUE;
		}else if (rp.getRow().isNew() && !activeCause && activeSubscr){
			m_n10nType = N10N_TYPE.NEW_COMMENT_TO_ISSUE;
		}else if (!rp.getRow().isNew() && activeCause){
			Long fieldId_wf_status_id = ftCause.getField(TFileWorkflow.wf_status_id.getName()).getId();
	        Long fieldId_assignee_id = ftCause.getField(TFileWorkflow.assignee_id.getName()).getId();
	        Long fieldId_resp_id = ftCause.getField(TFileWorkflow.follow_up_id.getName()).getId();
	        
	        if (rp.getRow().containsKey(fieldId_wf_status_id)){
	        	m_n10nType = N10N_TYPE.UPDATED_STATUS;
	        }else{
	        	m_changedActors = new HashSet<Long>();
	        	addIfNotNull(m_changedActors, rp.getRow().get(fieldId_assignee_id));
	        	addIfNotNull(m_changedActors, rp.getRow().get(fieldId_resp_id));
	        	
	        	if (m_changedActors.size()>0){
		        	m_n10nType = N10N_TYPE.UPDATED_ACTORS;
	        	}else{
	        		// Neither actor field changed, so there is nothing to report.
	        		return false;
	        	}
	        }
		}else{
			// For example, an existing row whose cause file type cannot be activated.
			return false;
		}

        Long id = rp.getRow().getRowId();
        
        // Comments read the workflow of the subscription file, and other types read the row's own
        // file. For example, UPDATED_STATUS on row 42 queries wf_id and wf_status_id of 42.
        if (null==wfFieldsId){
	        if (N10N_TYPE.NEW_COMMENT_TO_ISSUE.equals(m_n10nType)){
	        	wfFieldsId = rp.getRowContext().subscriptionFile.id;
	        }else{
	        	wfFieldsId = id;
	        }
        }
        
        Object[] wfFields = rp.getRowContext().gen.queryFileFields(wfFieldsId
    			, TFileWorkflow.wf_id
    			, TFileWorkflow.wf_status_id);
        
        // A missing file, or an unset workflow or status, cancels the notification.
        if(null == wfFields) return false;
        
        Long wfId = (Long)wfFields[0];
        Long statusId = (Long)wfFields[1];
        
        if(null == statusId) return false;
        if (null==wfId) return false;
        
        IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
        m_workflow = wCache.getWorkflowById(wfId);
        m_status = wCache.getStatusById(getWorkflow(),statusId);
        m_wfpMethods = wCache.getWFPScriptMethods(m_workflow.ggetParent().getId());
        m_defWfpMethods = wCache.getWFPScriptMethods(wCache.getDefaultWorkflow().ggetParent().getId());

        m_implicitUsers = new HashSet<Long>();
        m_allActors = new HashSet<Long>();
        
        IWFPApi wApi = ApiStack.getInterface(IWFPApi.class);
        
        // A null boxClass lets any box qualify. Otherwise the box's class must equal WFPBox.Inbox
        // exactly, so subclasses do not match.
        Class boxClass = N10N_TYPE.NEW_COMMENT_TO_ISSUE.equals(m_n10nType)?null:WFPBox.Inbox.class;
        
        Map<Long, WFPBox> actors = wApi.calcActors(wfFieldsId, m_status, null);
        
        for(Long usr: actors.keySet()){
        	m_allActors.add(usr);

         	// Example: UPDATED_ACTORS with actors {7: Inbox, 9: Inbox} and changed {9} leaves only
         	// 9 as implicit.
         	if( (null != boxClass && !boxClass.equals(actors.get(usr).getClass())) 
         			|| (N10N_TYPE.UPDATED_ACTORS.equals(m_n10nType) && ! m_changedActors.contains(usr))
         	) continue;
        	addIfNotNull(m_implicitUsers, usr);
        }
        
        // An empty implicit set cancels the notification for every type except UPDATED_STATUS,
        // which still returns true.
        if (0==m_implicitUsers.size()){
        	if (N10N_TYPE.UPDATED_ACTORS.equals(m_n10nType)){
        		return false;
        	}else if (N10N_TYPE.NEW_ISSUE.equals(getN10nType())){
        		return false;
        	}else if (N10N_TYPE.NEW_COMMENT_TO_ISSUE.equals(getN10nType())){
        		return false;
        	}
        }
		
		return true;
	}

	/**
	 * Builds the message with the workflow's script, else the default workflow's script,
	 * else DefaultWFPScript.
	 * @see DefaultWFPScript#pk_n10n_buildMessage
	 */
	public N10nMessage pk_n10n_buildMessage(Boolean isActorMessage, ExWFPNotification pk_n10n_wfp, N10nRowProcessor rp, N10nUserInfo ui) {
		WFPScriptMethods sm;
		// A query method returning null means that script defines no builder. Both fields are set
		// only once init gets past its workflow lookup.
		if (null != m_wfpMethods.query_pk_n10n_buildMessage()){
			sm = m_wfpMethods;
		}else if(null != m_defWfpMethods.query_pk_n10n_buildMessage()){
			sm = m_defWfpMethods;
		}else{
			return DefaultWFPScript.pk_n10n_buildMessage(isActorMessage, pk_n10n_wfp, rp, ui);
		}
		return sm.pk_n10n_buildMessage(isActorMessage, pk_n10n_wfp, rp, ui);
	}
	
	/**
	 * Builds one user's message or returns null. NEW_ISSUE and UPDATED_ACTORS go only to implicit
	 * users as actor messages. UPDATED_STATUS goes to every user, flagged by membership in the
	 * implicit set. NEW_COMMENT_TO_ISSUE always gets null here.
	 */
	@Override
	public N10nMessage buildN10nMessage(N10nRowProcessor rp, N10nUserInfo ui) {
		
		if (N10N_TYPE.NEW_ISSUE.equals(getN10nType())){
			if(m_implicitUsers.contains(ui.id))
				return pk_n10n_buildMessage(true, this, rp, ui);
		}else if (N10N_TYPE.UPDATED_STATUS.equals(getN10nType())){
			return pk_n10n_buildMessage(m_implicitUsers.contains(ui.id), this, rp, ui);
		}else if (N10N_TYPE.UPDATED_ACTORS.equals(getN10nType())){
			if(m_implicitUsers.contains(ui.id))
				return pk_n10n_buildMessage(true, this, rp, ui);
		}
		return null;
	}
	
	/**
	 * Sets type of notification
	 */
	protected void setN10nType(N10N_TYPE n10nType) {
		m_n10nType = n10nType;
	}

	/**
	 * Gets type of notification
	 */
	public N10N_TYPE getN10nType() {
		return m_n10nType;
	}
	
	/**
	 * @return Workflow of the original file.
	 */
	public WFPWorkflow getWorkflow() {
		// Null until init has loaded the workflow.
		return m_workflow;
	}

	/**
	 * @return WFP methods for workflow of the original file
	 */
	public WFPScriptMethods getWfpMethods() {
		return m_wfpMethods;
	}
	
	/**
	 * @return WFP methods for the default workflow
	 */
	public WFPScriptMethods getDefWfpMethods() {
		return m_defWfpMethods;
	}

	/**
	 * @return Status of the original file at time of notification
	 */
	public WFPStatus getStatus() {
		return m_status;
	}
}

/*
 * Translates between three views of a workflow state: WFPState objects, the file State enum, and
 * the WFPStatus entries of a workflow. Each of the four nested strategies ties one State to one
 * WFPState and picks the status the workflow names for that state. Two static tables choose a
 * strategy, one by WFPState class and one by State. Further helpers map ActorState to statuses
 * through fixed DefaultWFP keys, and back.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.DefaultWFP;
import com.evtanix.wfp.intf.WFPState;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile.ActorState;
import com.beldevex.server.plugins.kernel.files.FTFile.State;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses have no fields, so each table keeps a single instance per strategy and shares it
 * across all calls.
 */
public abstract class WFPStateHelper {

    public abstract State getState();
    public abstract WFPStatus getStatus(WFPWorkflow wf);
    public abstract WFPState getWFPState();
    
    /**
     * NOT_STARTED; the status is looked up in the workflow's statuses under the key the workflow
     * gives for inactive.
     */
    static public class Inactive extends WFPStateHelper {
        
        @Override
        public State getState() {
            return State.NOT_STARTED;
        }
        
        @Override
        public WFPStatus getStatus(WFPWorkflow wf) {
            return wf.getStatuses().get(wf.getStatusForInactive());
        }
        
        @Override
        public WFPState getWFPState() {
            // A new WFPState object is created on each call.
            return new WFPState.Inactive();
        }
    }

    /**
     * OPEN; the status comes from the workflow's in-progress key.
     */
    static public class InProgress extends WFPStateHelper {
        
        @Override
        public State getState() {
            return State.OPEN;
        }
        
        @Override
        public WFPStatus getStatus(WFPWorkflow wf) {
            return wf.getStatuses().get(wf.getStatusForInProgress());
        }
        
        @Override
        public WFPState getWFPState() {
            return new WFPState.InProgress();
        }
    }

    /**
     * WAITING; the status comes from the workflow's waiting key.
     */
    static public class Waiting extends WFPStateHelper {
        
        @Override
        public State getState() {
            return State.WAITING;
        }
        
        @Override
        public WFPStatus getStatus(WFPWorkflow wf) {
            return wf.getStatuses().get(wf.getStatusForWaiting());
        }
        
        @Override
        public WFPState getWFPState() {
            return new WFPState.Waiting();
        }
    }

    /**
     * CLOSED; the status comes from the workflow's completed key.
     */
    static public class Completed extends WFPStateHelper {
        
        @Override
        public State getState() {
            return State.CLOSED;
        }
        
        @Override
        public WFPStatus getStatus(WFPWorkflow wf) {
            return wf.getStatuses().get(wf.getStatusForCompleted());
        }
        
        @Override
        public WFPState getWFPState() {
            return new WFPState.Completed();
        }
    }

    /**
     * Keyed by exact runtime class, so a subclass of one of these WFPState types finds no entry
     * and fails the assertion below.
     */
    static Map<Class, WFPStateHelper> m_states = new HashMap<Class, WFPStateHelper>();
    static {
        m_states.put(WFPState.Inactive.class, new Inactive());
        m_states.put(WFPState.InProgress.class, new InProgress());
        m_states.put(WFPState.Waiting.class, new Waiting());
        m_states.put(WFPState.Completed.class, new Completed());
    }
    
    public static WFPStateHelper getHelperFromWFPState(WFPState state) {
        WFPStateHelper res = m_states.get(state.getClass());
        TFUtils.assertNotNull(res, "Unknown state "+state);
        return res;
    }

    /**
     * Holds its own strategy instances, separate from those in m_states.
     */
    static Map<State, WFPStateHelper> m_FTFile_states = new HashMap<State, WFPStateHelper>();
    static {
        m_FTFile_states.put(State.NOT_STARTED, new Inactive());
        m_FTFile_states.put(State.OPEN, new InProgress());
        m_FTFile_states.put(State.WAITING, new Waiting());
        m_FTFile_states.put(State.CLOSED, new Completed());
    }
    /**
     * Any State not in the table, including null, fails the assertion with "Unknown state".
     */
    public static WFPStateHelper getHelperFromState(State state) {
        WFPStateHelper res = m_FTFile_states.get(state);
        TFUtils.assertNotNull(res, "Unknown state "+state);
        return res;
    }

    /**
     * With no actor state, OPEN maps to the fixed execution status rather than the workflow's
     * in-progress status, and other States go through their strategy; for example CLOSED yields
     * the workflow's completed status. With an actor state, each of the four values selects a
     * fixed DefaultWFP key.
     */
    public static WFPStatus getStatusFromActorState(WFPWorkflow def, State state, ActorState aState) {
        if(null==aState) {
            if(State.OPEN.equals(state)) {
                return def.getStatuses().get(DefaultWFP.STATUS_EXECUTION_KEY);
            }
            else {
                return getHelperFromState(state).getStatus(def);
            }
        }
        else {
            switch (aState) {
            case ACCEPTANCE:
                return def.getStatuses().get(DefaultWFP.STATUS_ACCEPTANCE_KEY);
            case APPROVAL:
                return def.getStatuses().get(DefaultWFP.STATUS_APPROVAL_KEY);
            case EXECUTION:
                return def.getStatuses().get(DefaultWFP.STATUS_EXECUTION_KEY);
            case UNCLEAR:
                return def.getStatuses().get(DefaultWFP.STATUS_UNCLEAR_KEY);
            default:
                // The null return is reached only if the assertion call returns.
                TFUtils.assertTrue(false, "Unknown aState "+ aState);
                return null;
            }
        }
    }

    /**
     * Reverses the actor-state branch by comparing the status key with the four fixed keys. Any
     * other status, including workflow-specific ones, gives null.
     */
    public static ActorState getActorStateFromStatus(WFPStatus status) {
        if(DefaultWFP.STATUS_ACCEPTANCE_KEY.equals(status.getKey())) {
            return ActorState.ACCEPTANCE;
        }
        if(DefaultWFP.STATUS_APPROVAL_KEY.equals(status.getKey())) {
            return ActorState.APPROVAL;
        }
        if(DefaultWFP.STATUS_UNCLEAR_KEY.equals(status.getKey())) {
            return ActorState.UNCLEAR;
        }
        if(DefaultWFP.STATUS_EXECUTION_KEY.equals(status.getKey())) {
            return ActorState.EXECUTION;
        }
        return null;        
    }



}

/*
 * Bean that describes a pending status transition: the issue id, the workflow, the old and new
 * status, and the transition itself. It has no logic, and every field stays null until its setter
 * is called.
 */
package com.evtanix.wfp.intf;

public class WFPBeforeTransitionContext {

    private Long issueId;
    private WFPWorkflow wf;
    private WFPStatus oldStatus;
    private WFPStatus newStatus;
    private WFPTransition tr;
    
    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }
    public Long getIssueId() {
        return issueId;
    }
    public void setWf(WFPWorkflow wf) {
        this.wf = wf;
    }
    public WFPWorkflow getWf() {
        return wf;
    }
    public void setOldStatus(WFPStatus oldStatus) {
        this.oldStatus = oldStatus;
    }
    public WFPStatus getOldStatus() {
        return oldStatus;
    }
    public void setNewStatus(WFPStatus newStatus) {
        this.newStatus = newStatus;
    }
    public WFPStatus getNewStatus() {
        return newStatus;
    }
    public void setTr(WFPTransition tr) {
        this.tr = tr;
    }
    public WFPTransition getTr() {
        return tr;
    }
}

/*
 * Result holder with one nullable Long comment id; unset means null.
 */
package com.evtanix.wfp.intf;

public class WFPTransitionResult {
	
	private Long m_commentId;

	public void setCommentId(Long v) {
		m_commentId = v;
	}

	public Long getCommentId() {
		return m_commentId;
	}
}

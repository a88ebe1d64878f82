package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of create: per client issue and comment, in the order sent, the new file id or
 * the error text.
 */
public class MCreateFilesResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Object> m_taskRes = new ArrayList<Object>();
	private List<Object> m_commentRes = new ArrayList<Object>();

	public List<Object> getTaskRes() {
		return m_taskRes;
	}

	public void setTaskRes(List<Object> taskRes) {
		m_taskRes = taskRes;
	}

	public List<Object> getCommentRes() {
		return m_commentRes;
	}

	public void setCommentRes(List<Object> commentRes) {
		m_commentRes = commentRes;
	}

}

package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;

/**
 * Answer of sync: working sets (w), inbox issues (i) and projects (p). A null part is
 * unchanged since the digest the client sent.
 */
public class MSyncronizeResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private MWorkingSets m_w;
	private MDigestedArray<MRemoteIssue> m_i;
	private MDigestedArray<MMyProject> m_p;

	public MWorkingSets getW() {
		return m_w;
	}

	public void setW(MWorkingSets w) {
		m_w = w;
	}

	public MDigestedArray<MRemoteIssue> getI() {
		return m_i;
	}

	public void setI(MDigestedArray<MRemoteIssue> i) {
		m_i = i;
	}

	public MDigestedArray<MMyProject> getP() {
		return m_p;
	}

	public void setP(MDigestedArray<MMyProject> p) {
		m_p = p;
	}

}

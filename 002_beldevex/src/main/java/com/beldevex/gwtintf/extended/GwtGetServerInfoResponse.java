/*
 * Response with a server version string and two long values, the build date and the start time.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetServerInfoResponse extends GwtBasicResponse {

	private String m_version;
	/**
	 * Both longs default to 0 when unset, so a reader cannot tell an unset value from a real 0.
	 */
	private long m_buildDate;
	private long m_started;

	public long getBuildDate() {
		return m_buildDate;
	}

	public void setBuildDate(long buildDate) {
		m_buildDate = buildDate;
	}

	public long getStarted() {
		return m_started;
	}

	public void setStarted(long started) {
		m_started = started;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

}

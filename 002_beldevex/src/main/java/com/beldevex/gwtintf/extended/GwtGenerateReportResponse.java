/*
 * Response that returns one string, exportGuid, which stays null until setExportGuid is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGenerateReportResponse extends GwtBasicResponse {

	private String m_exportGuid;

	public String getExportGuid() {
		return m_exportGuid;
	}

	public void setExportGuid(String exportGuid) {
		this.m_exportGuid = exportGuid;
	}
}

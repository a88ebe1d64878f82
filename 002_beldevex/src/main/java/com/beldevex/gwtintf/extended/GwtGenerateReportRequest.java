/*
 * Session request naming a report by id and passing ConvertParameters for it; both stay null until
 * their setters are called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.dom.ConvertParameters;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGenerateReportRequest extends GwtSessionRequest {

	/**
	 * Boxed, so a missing report id arrives as null rather than 0.
	 */
	private Long m_reportId;
	private ConvertParameters m_parameters;

	public ConvertParameters getParameters() {
		return m_parameters;
	}

	public void setParameters(ConvertParameters parameters) {
		this.m_parameters = parameters;
	}

	public Long getReportId() {
		return m_reportId;
	}

	public void setReportId(Long reportId) {
		this.m_reportId = reportId;
	}
}

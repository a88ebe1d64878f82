/*
 * Contract for configuration objects that append their JSON form to a shared builder.
 */
package com.beldevex.document.flexreports.config;

public interface IFlexReportCfgItem {
	public String toJson(StringBuilder b);
}

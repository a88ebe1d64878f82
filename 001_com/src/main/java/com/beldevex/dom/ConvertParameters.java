/*
 * Carries the file id, argument values and application base URL for a conversion, and builds links
 * from that base URL. It is Serializable. Each link builder treats a null base URL as empty.
 */
package com.beldevex.dom;

import com.beldevex.files.StaticLinks;

import java.io.Serializable;
import java.util.HashMap;

public class ConvertParameters implements Serializable {

	private static final long serialVersionUID = 3210813864631618571L;

	private Long m_fileId;
	private HashMap<String, String> m_argValues = new HashMap<String, String>();

	private String m_appBaseURL = "";
	
	public Long getFileId() {
		return m_fileId;
	}

	public void setFileId(Long fileId) {
		m_fileId = fileId;
	}

	public void addArgValue(String id, String value) {
		m_argValues.put(id, value);
	}
	
	public HashMap<String, String> getArgValues() {
		return m_argValues;
	}
	
	public String getStaticLink(String fileId) {
		String appBase = m_appBaseURL;
		if (appBase == null)
			appBase = "";
		return StaticLinks.create(appBase, fileId);
	}
	
	public String getAttachmentLink(String fileId, String attachmentName) {
		String appBase = m_appBaseURL;
		if (appBase == null)
			appBase = "";
		// A separator is added only when missing, so the bases "app" and "app/" both give
		// "app/att?name=a.png&parentId=7".
		if (appBase.endsWith("/") == false) appBase = appBase + "/";
		return appBase + "att?name=" + attachmentName + "&parentId=" + fileId;
	}

	public String getServiceLink(String serviceName, String params) {
		String appBase = m_appBaseURL;
		if (appBase == null)
			appBase = "";
		// With an empty base, service "svc" and params "a=1" give "/svc?a=1".
		if (appBase.endsWith("/") == false) appBase = appBase + "/";
		return appBase + serviceName + "?" + params;
	}

	
	public void setAppBaseURL(String appBaseURL) {
		m_appBaseURL = appBaseURL;
	}
	
	public String getAppBaseURL() {
		return m_appBaseURL;
	}
}

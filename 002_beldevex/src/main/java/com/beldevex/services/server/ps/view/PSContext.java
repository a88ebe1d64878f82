/*
 * Per-request state shared by the servlet, the views and PSRendererConfig. It holds the servlet
 * objects, the file id, the auth scheme, the loaded node, the locale and the dictionary. Views
 * fill it during their controller step and read it during their view step. The renderer config
 * appends scripts and sets the diagram flag as rendering tickets complete. getExecutor offers
 * dataset fetching tied to this context's scheme and request.
 */
package com.beldevex.services.server.ps.view;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.IGwtGetDatasetExecutor;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.services.server.gwt.GwtStructCodec;
import com.beldevex.services.util.RequestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PSContext {
		
	ServletContext m_servletContext;
	HttpServletRequest m_request;
	HttpServletResponse m_response;
	Long m_fileId;
	AuthScheme m_authScheme;
	FileNode m_node;	
	Locale m_locale;
	LocaleStrings m_dictionary;	
	/**
	 * Keeps scripts in the order they were first added; addScripts skips any entry whose resource
	 * id and file name both match one already present.
	 */
	List<WebContentFile> m_scripts = new ArrayList<WebContentFile>();
	boolean m_diagramAdded;
		
	
	String m_publicSectionName;
	
	public boolean isDiagramAdded() {
		return m_diagramAdded;
	}
	
	public void setDiagramAdded(boolean diagramAdded) {
		m_diagramAdded = diagramAdded;
	}	
	
	/**
	 * The dictionary must be set first; the servlet sets it before any view runs, so calling
	 * translate earlier would fail on a null dictionary.
	 */
	public String translate(String key) {
		return m_dictionary.getString(key);
	}
	
	public String translate(String key, String value1, String value2) {
		return m_dictionary.getStringWithParam(key, value1, value2);
	}
	
	public List<WebContentFile> getScripts() {
		return m_scripts;
	}
	
	/**
	 * Builds a relative link to the current file, leaving out any page number that is zero or
	 * negative. For example, fileId 42 with getLink(2, 0, 3) gives "ps?f=42&cp=2&sp=3". It
	 * requires the file id to be set.
	 */
	public String getLink(int contentPage, int tablePage, int subPage) {
		String ret = "ps?f=" + m_fileId.toString(); 
		if (contentPage > 0) ret += "&cp=" + String.valueOf(contentPage);  
		if (tablePage > 0) ret += "&tp=" + String.valueOf(tablePage);
		if (subPage > 0) ret += "&sp=" + String.valueOf(subPage);
		return ret;
	}
	
	public Long getFileId() {
		return m_fileId;
	}
	
	public void setFileId(Long fileId) {
		m_fileId = fileId;
	}
	
	public HttpServletRequest getRequest() {
		return m_request;
	}
	
	public void setRequest(HttpServletRequest request) {
		m_request = request;
	}
	public ServletContext getServletContext() {
		return m_servletContext;
	}
	
	public void setServletContext(ServletContext servletContext) {
		m_servletContext = servletContext;
	}	
	
	public AuthScheme getAuthScheme() {
		return m_authScheme;
	}
	
	public void setAuthScheme(AuthScheme authScheme) {
		m_authScheme = authScheme;
	}	
	
	public HttpServletResponse getResponse() {
		return m_response;
	}	
	
	public void setResponse(HttpServletResponse response) {
		m_response = response;
	}

	public FileNode getNode() {
		return m_node;
	}
	
	public void setNode(FileNode node) {
		m_node = node;
	}	
	
	public Locale getLocale() {
		return m_locale;
	}
	
	public void setLocale(Locale locale) {
		m_locale = locale;
	}	
	
	public LocaleStrings getDictionary() {
		return m_dictionary;
	}
	
	public void setDictionary(LocaleStrings dictionary) {
		m_dictionary = dictionary;
	}
	
	public String getPublicSectionName() {
		return m_publicSectionName;
	}
	
	public void setPublicSectionName(String publicSectionName) {
		m_publicSectionName = publicSectionName;
	}

	/**
	 * Each call returns a new executor that reads the scheme, request and servlet context from
	 * this object when it is used, not when it is created. getDataset encodes the scheme into the
	 * request and returns the result through onSuccess in the same thread; any Throwable goes to
	 * onFailure instead.
	 */
	public IGwtGetDatasetExecutor getExecutor() {
        return new IGwtGetDatasetExecutor() {
			public void getDataset(GwtGetDatasetRequest request,
					AsyncCallback<GwtGetDatasetResponse> callback) {
				try {
					request.setScheme(new GwtStructCodec(PSContext.this.getServletContext())
							.encodeScheme(PSContext.this.getAuthScheme()));
					callback.onSuccess(RequestUtils.getDataset(
							PSContext.this.getServletContext(), PSContext.this.getRequest(), request));
				} catch (Throwable t) {
					callback.onFailure(t);
				}
			}			
			
			// Only a SessionAuthScheme carries a session id; every other scheme gives an empty
			// string.
			public String getSessionId() {
				AuthScheme scheme = PSContext.this.getAuthScheme();
				if (scheme instanceof SessionAuthScheme) {
					return ((SessionAuthScheme)scheme).getSession();
				} else {
					return "";
				}
			}
		};
	}

	/**
	 * A linear scan that calls equals on the stored entry's resource id and file name, so both
	 * values are expected to be non-null.
	 */
	private boolean isAlreadyIncluded(WebContentFile file) {
		for (WebContentFile script: m_scripts) {
			if (script.getResourceId().equals(file.getResourceId()) &&
				script.getFileName().equals(file.getFileName()))
				return true;
		}
		return false;
	}

	/**
	 * New scripts are checked against the list as it grows, so a duplicate inside the same input
	 * list is added only once.
	 */
	public void addScripts(List<WebContentFile> scripts) {
		for (WebContentFile script: scripts) {
			if (!isAlreadyIncluded(script))
				m_scripts.add(script);
		}
	}
	
	
}

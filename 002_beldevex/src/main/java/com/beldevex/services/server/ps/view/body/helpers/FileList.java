/*
 * Reads one page of the current node's child files through a collection view request and publishes
 * that page to request attributes for the view. Callers set the file type, page size, ordering and
 * three attribute names through the setters, then call get. get reads the page number from the
 * request, asks for one row more than the page size to learn whether a next page exists, and
 * replaces the contents of m_list with the page's descriptors.
 */
package com.beldevex.services.server.ps.view.body.helpers;

import com.beldevex.files.FileDescriptor;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.util.ArrayList;

public class FileList {
	private ArrayList<FileDescriptor> m_list = new ArrayList<FileDescriptor>();
	/**
	 * Names both the request parameter read for the page number and the attribute that the
	 * resolved page number is written back to.
	 */
	private String m_pageParam;
	private String m_listParam;
	private String m_morePagesParam;
	private String m_filetype;
	private int m_limit;
	/**
	 * Column to order by; when null, the query orders by "created".
	 */
	private Object m_orderBy;

	public String getFiletype() {
		return m_filetype;
	}

	public void setFiletype(String filetype) {
		this.m_filetype = filetype;
	}

	public ArrayList<FileDescriptor> getList() {
		return m_list;
	}

	public void setList(ArrayList<FileDescriptor> list) {
		m_list = list;
	}

	public String getPageParam() {
		return m_pageParam;
	}

	public void setPageParam(String nodes) {
		this.m_pageParam = nodes;
	}

	public void get(PSContext context) throws GwtEAuth, GwtServerException{
		int page = 0;
		// A missing or non-numeric parameter leaves page at 0, so pages count from 0.
		if(context.getRequest().getParameter(m_pageParam) != null)
			try{
				page = Integer.parseInt(
						context.getRequest().getParameter(m_pageParam));
			}catch(NumberFormatException e){}
			

		//read page files	
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(context.getNode().getDescriptor().getId());
		cvr.setScheme(context.getAuthScheme());
		cvr.setTarget(m_filetype);
		// For example, with m_limit 10 and page 2 the query starts at row 20 and asks for 11 rows.
		cvr.setStartFrom(page*m_limit);
		cvr.setLimit(m_limit+1);//read limit+1 desc to understand what pages will be necessary
		cvr.getColumns().add("id");
		cvr.getColumns().add("parent_id");
		cvr.getColumns().add("name");
		cvr.getColumns().add("created");
		cvr.getColumns().add("creator");
		cvr.getColumns().add("modified");
		cvr.getColumns().add("modifier");

		if(m_orderBy != null)
			cvr.getOrderBy().add(m_orderBy);
		else
			cvr.getOrderBy().add("created");

		cvr.getFunctions().add(RequestUtils.makeffName("creator", "creator_name"));
		cvr.getFunctions().add(RequestUtils.makeffName("modifier", "modifier_name"));

		CollectionViewRequestHandler action = new CollectionViewRequestHandler();
		LongListResponse rsp = (LongListResponse) 
		ServerInstance.executeOperation(context.getRequest(),context.getServletContext(), action, cvr);
		
		// On a null response, get returns without touching m_list or any attribute.
		if(rsp == null)
			return;

		LongListDataRecordSet rs = new LongListDataRecordSet(rsp);
		int count = 0;
		boolean nextPages = false;
		// The list is cleared only after a response arrives, so an earlier page's list survives a
		// null response.
		m_list.clear();
		while( !rs.isEof()){//collecting list
			// The extra row past m_limit is never added; it only sets the more-pages flag. For
			// example, 11 rows with m_limit 10 give 10 files and nextPages true.
			if(count==m_limit){
				nextPages = true;
				break;
			}
			FileDescriptor fileDescr = FileDescriptor.createDescriptor(
					new Long(rs.fieldByName("parent_id").getAsLong()),
					new Long( rs.fieldByName("id").getAsLong()),
					rs.fieldByName("name").getAsString(), m_filetype);

			m_list.add(fileDescr);
			++count;
			rs.next();
		}
		// The list attribute is set only for a non-empty page, while the more-pages flag and page
		// number are set on every non-null response.
		if(m_list.size()>0)// to display page links
			context.getRequest().setAttribute(m_listParam, m_list);
		context.getRequest().setAttribute(m_morePagesParam, new Boolean(nextPages));
		context.getRequest().setAttribute(m_pageParam, new Integer(page));
	}

	public int getLimit() {
		return m_limit;
	}

	public void setLimit(int limit) {
		this.m_limit = limit;
	}

	public String getListParam() {
		return m_listParam;
	}

	public void setListParam(String listParam) {
		this.m_listParam = listParam;
	}

	public String getMorePagesParam() {
		return m_morePagesParam;
	}

	public void setMorePagesParam(String morePagesParam) {
		this.m_morePagesParam = morePagesParam;
	}

	public Object getOrderBy() {
		return m_orderBy;
	}

	public void setOrderBy(Object orderBy) {
		this.m_orderBy = orderBy;
	}
}

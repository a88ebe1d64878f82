/*
 * Session request for one library name, with a filter string and offset and count ints, all stored
 * as given.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetIconLibraryRequest extends GwtSessionRequest {


    String m_libraryName;
    String m_filter;
    /**
     * Both ints default to 0. Nothing here checks that offset and count are non-negative, so a
     * count of 0 is passed on unchanged.
     */
    int m_offset;
    int m_count;
	
	public String getLibraryName() {
		return m_libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.m_libraryName = libraryName;
	}

    

	public String getFilter() {
		return m_filter;
	}

	public void setFilter(String filter) {
		this.m_filter = filter;
	}

	public int getOffset() {
		return m_offset;
	}

	public void setOffset(int offset) {
		this.m_offset = offset;
	}

	public int getCount() {
		return m_count;
	}

	public void setCount(int count) {
		this.m_count = count;
	}

	
}

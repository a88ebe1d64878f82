/*
 * Works on flat row-major lists in which each row is a fixed number of consecutive cells.
 * makeDistinct keeps the first row for each distinct value of one column, with offset/count
 * paging. applyFilter keeps rows whose cell in a named column equals one of the given Long ids;
 * each row's width is the request's columns plus functions.
 */
package com.beldevex.misc;

import com.beldevex.gwtintf.core.GwtCollectionViewRequest;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

	public static List<Object> makeDistinct(List<Object> table, int cellsCount, int columnIdx, int offset, int count){
		List<Object> distinctData = new ArrayList<Object>();
		List<Object> distinctValues = new ArrayList<Object>();
		int i = 0;
		for( int r=0; r<table.size(); r+=cellsCount ) {
			Object value = table.get(r+columnIdx);
			if( !distinctValues.contains(value)) {
				// i counts distinct values seen, and count 0 means no limit. With offset 2 and
				// count 3, the rows for values 0 and 1 are skipped, rows 2–4 are copied, and the
				// loop stops after the fifth.
				if( (i >= offset) && ((i < offset+count) || count==0)) {
					for( int c=r; c<r+cellsCount; c++ )
						distinctData.add(table.get(c));
				}
				i++;
				distinctValues.add(value);
				if( count!=0 && i>=offset+count )
					break;
			}
		}
		return distinctData;
	}

	public static List<Object> applyFilter(GwtCollectionViewRequest request, List<Object> data, String column, List<Long> filter){
		List<Object> filterData = new ArrayList<Object>();
		int columnIdx = -1;
		for( int i=0; i<request.getColumns().size(); i++ ) {
			if( column.equals(request.getColumns().get(i))) {
				columnIdx = i;
				break;
			}


		}
		// An unknown column returns the input list itself, unfiltered.
		if( columnIdx < 0 )
			return data;
		int fieldsCount = request.getColumns().size()+request.getFunctions().size();
		int filtered = 0;
		for( int r=0; r<data.size(); r+=fieldsCount ) {
			// contains uses equals, so a cell matches only if it equals one of the Long ids.
			if( filter.contains(data.get(r+columnIdx))) {
				for( int c=r; c<r+fieldsCount; c++ )
					filterData.add(data.get(c));
				filtered++;
			}
		}
		return filterData;
	}
}

/*
 * Static helpers over flat row lists, where each record takes a fixed number of consecutive
 * elements. One keeps the first record for each distinct value in a column, optionally paged. The
 * other keeps the records whose value in a named column is in an allowed set.
 */
package com.beldevex.services.util;

import com.beldevex.gwtintf.core.GwtCollectionViewRequest;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

	/**
	 * Records are colCnt elements long. Distinct values are numbered in order of first appearance,
	 * and only those numbered startRow up to startRow+numRows-1 are copied; numRows 0 means no
	 * limit. Example: colCnt 2 and column 0 values A, A, B, C with startRow 1 and numRows 1: A
	 * gets number 0 and is skipped, the second A is a repeat, B gets number 1 and is copied, then
	 * the loop stops. exists.contains is a linear scan.
	 */
	public static List<Object> makeDistinct(List<Object> source,int colCnt,int colNum, int startRow, int numRows) {
		ArrayList<Object> newvalues = new ArrayList<Object>();
		ArrayList<Object> exists = new ArrayList<Object>();
		int i = 0;
		for (int col = 0; col < source.size(); col+=colCnt){
			Object value = source.get(col + colNum);
			if (!exists.contains(value)){
				if (i >= startRow && (i < startRow + numRows || numRows == 0)) {
					for (int k = col; k < col + colCnt; k++) {
						newvalues.add(source.get(k));
					}
				}
				i++;
				exists.add(value);
				if (numRows != 0 && i >= startRow + numRows)
					break;
			}
		};
		return newvalues;
	}

	public static List<Object> applyFilter(GwtCollectionViewRequest request,List<Object> source,
			String colName, List<Long> optionsFilter) {
		ArrayList<Object> newvalues = new ArrayList<Object>();
		int f = -1;
		for (int i = 0; i < request.getColumns().size(); i++) {
			if (colName.equals(request.getColumns().get(i))) {
				f = i;
				break;
			}
		}
		// A colName that is not among the request's columns returns the source list itself,
		// unfiltered and uncopied.
		if (f < 0)
			return source;
		int i = 0;
		// A record holds one value per column followed by one per function. So 3 columns and 2
		// functions step through source 5 elements at a time, and f indexes within that stride.
		int recsize = request.getColumns().size() + request.getFunctions().size();
		for (int row = 0; row < source.size(); row += recsize) {
			if (optionsFilter.contains(source.get(row + f))) {
				for (int j = row; j < row + recsize; j++) {
					newvalues.add(source.get(j));
				}
				i++;
			}
		}
		return newvalues;
	}

}

package com.beldevex.db.dml;

import java.util.List;

/**
 * Rows of named columns, read forward.
 */
public interface IResSet {
	/** Moves to the next row; false after the last one. */
	boolean next();

	/** Moves back before the first row; false when the set cannot be rewound. */
	boolean first();

	/** Value of a column of the current row, 1-based. */
	Object getObject(int col) throws IndexOutOfBoundsException;

	List<String> getColumns();

	/** True when the current row begins a new record (rows of one record follow each other). */
	boolean isRowBeg();
}

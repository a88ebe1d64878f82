package com.beldevex.db.dml;

/**
 * Base of result sets: every row begins a record.
 */
public abstract class BasicResSet implements IResSet {

	public boolean isRowBeg() {
		return true;
	}
}

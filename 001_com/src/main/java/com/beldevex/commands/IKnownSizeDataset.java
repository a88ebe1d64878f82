package com.beldevex.commands;

/**
 * Optional size reporting, kept apart from IDataRecordSet.
 */
public interface IKnownSizeDataset {

	/**
	 * Return number of records
	 */
	public int size();
}

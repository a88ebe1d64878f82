package com.beldevex.dbo.datasets;

/**
 * A provider that finds the dataset of a parent by its id.
 */
public interface IQueryTargetById {
	/** Dataset of the rows under the id, or null. */
	DSMetadata queryTargetById(long id);
}

package com.beldevex.dbo.datasets;

/**
 * Provides the datasets of request targets.
 */
public abstract class PKEPDatasetProvider {

	/** Dataset of a target, or null when the provider does not know it. */
	public abstract DSMetadata queryTarget(String target);
}

package com.beldevex.mds;

/**
 * A row of an {@link MDS}.
 */
public interface IMDSRow {
}

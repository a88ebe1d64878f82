package com.beldevex.dbo.datasets;

import com.beldevex.db.dml.IResSet;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dataset of CollectionViewRequests: its columns, capabilities and loading.
 */
public abstract class DSMetadata {
	/** The source filters by the request's where itself. */
	public static final long CAN_FILTER = 1;
	/** The source orders by the request's order itself. */
	public static final long CAN_SORT = 2;

	private final long m_flags;
	private final List<String> m_columns;

	public DSMetadata(long flags, List<String> columns) {
		m_flags = flags;
		m_columns = Collections.unmodifiableList(new ArrayList<String>(columns));
	}

	public long getFlags() {
		return m_flags;
	}

	/** Names of the dataset's columns. */
	public List<String> getColumns() {
		return m_columns;
	}

	/** False when the request can give no rows (then nothing is loaded). */
	public abstract boolean check(CollectionViewRequest req);

	/** Rows with the given columns, in that order. */
	public abstract IResSet load(List<String> reqColumns, CollectionViewRequest req, List<FieldFunction> ffs);

	/** Copies the dataset's attributes (headers, source status) to the response. */
	public abstract void setLLRAttrs(LongListResponse res);

	/** Releases what load used. */
	public void close() {
	}
}

/*
 * Carries one dataset request: the dataset name, the fields to fetch, the sort order, a from/count
 * window and a list of named parameters. The PARAM_ constants are condition names, and
 * DatasetParam starts with the same "eq" value. The list setters keep the list they are given, so
 * later changes the caller makes to it show up here.
 */
package com.beldevex.document.datasets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatasetFactoryParams implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String PARAM_EQ = "eq";
	public static final String PARAM_GT = "gt";
	public static final String PARAM_GE = "ge";
	public static final String PARAM_LT = "lt";
	public static final String PARAM_LE = "le";
	public static final String PARAM_BETWEEN = "between";
	public static final String PARAM_BEFORENOW = "daysbeforenow";
	public static final String PARAM_AFTERNOW = "daysafternow";
	public static final String PARAM_IN = "in";

	private String m_datasetName;
	private List<String> m_fields = new ArrayList<String>();
	private List<String> m_orderBy = new ArrayList<String>();
	private int m_from;
	private int m_count;
	private ArrayList<DatasetFactoryParam> m_datasetParams = new ArrayList<DatasetFactoryParam>();

	public void setDatasetName(String datasetName) {
		this.m_datasetName = datasetName;
	}

	public String getDatasetName() {
		return m_datasetName;
	}

	public void setFields(List<String> fields) {
		this.m_fields = fields;
	}

	public List<String> getFields() {
		return m_fields;
	}

	public void setOrderBy(List<String> orderBy) {
		this.m_orderBy = orderBy;
	}

	public List<String> getOrderBy() {
		return m_orderBy;
	}

	public void setFrom(int from) {
		this.m_from = from;
	}

	public int getFrom() {
		return m_from;
	}

	public void setCount(int count) {
		this.m_count = count;
	}

	public int getCount() {
		return m_count;
	}

	public void setDatasetParams(ArrayList<DatasetFactoryParam> datasetParams) {
		this.m_datasetParams = datasetParams;
	}

	public ArrayList<DatasetFactoryParam> getDatasetParams() {
		return m_datasetParams;
	}

	/**
	 * Walks the list in order and returns the value of the first parameter whose name matches
	 * without regard to case, so "FileId" finds "fileid". Returns null when no name matches;
	 * paramName must not be null.
	 */
	public String getParamValue(String paramName) {
		for (int i = 0; i < getDatasetParams().size(); i++) {
			if (paramName.equalsIgnoreCase(getDatasetParams().get(i).getName()))
				return getDatasetParams().get(i).getValue();
		}
		return null;
	}
}

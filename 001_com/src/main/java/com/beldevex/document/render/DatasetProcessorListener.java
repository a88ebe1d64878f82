/*
 * Turns processor events into rendered text for a ViewRenderer and its listener. A list of open
 * datasets acts as a stack: beginDataset pushes and announces a dataset, and endDataset removes
 * it. Rows, headers and footers in between are rendered against the innermost open dataset.
 * Errors, rendered datasets and ticket completion are passed on to the renderer, and grouping
 * boundaries are ignored.
 */
package com.beldevex.document.render;

import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;

import java.util.ArrayList;

public class DatasetProcessorListener implements IDatasetProcessorListener {
	
	private ViewRenderer m_renderer;
	/**
	 * Datasets between beginDataset and endDataset; the last entry is taken as the dataset being
	 * expanded.
	 */
	private ArrayList<DatasetItem> m_datasets = new ArrayList<DatasetItem>();

	@Override
	public void onDatasetRequestError(DatasetItem dataset, Throwable error) {
		m_renderer.datasetRequestError(dataset, error);
	}

	@Override
	public void beginGrouping(DatasetGroupingItem grouping) {
	}

	public DatasetProcessorListener(ViewRenderer viewRenderer) {
		m_renderer = viewRenderer;
	}

	@Override
	public void onTicketComplete(TicketItem item) {		
		m_renderer.ticketCompleted(item);
	}

	@Override
	public void beginDataset(DatasetItem dataset) {
		m_datasets.add(dataset);
		m_renderer.getListener().onNewDataset(dataset);
	}

	@Override
	public void endDataset(DatasetItem dataset) {
		m_datasets.remove(dataset);
	}

	@Override
	public void endGrouping(DatasetGroupingItem grouping) {
	}

	@Override
	public void onDatasetRendered(DatasetItem dataset) {
		m_renderer.datasetRendered(dataset);
	}

	/**
	 * Renders the dataset body for this row into one string and hands it to the renderer's
	 * listener as a new row.
	 */
	@Override
	public void onDatasetRow(DatasetRecordItem item) {
		DatasetItem dataset = m_datasets.get(m_datasets.size() - 1);

		StringBuilder builder = new StringBuilder();
		m_renderer.elementCollectionProccessing(dataset.getDefinition().getBody(), item, builder);

		m_renderer.getListener().onNewRow(dataset, builder.toString());
	}

	/**
	 * Footer text goes out through onNewGroupingSummary, the same call headers use, for
	 * dataset-level and grouping-level sections alike.
	 */
	@Override
	public void onFooter(FooterDef footer, DataItem item) {
		StringBuilder builder = new StringBuilder();
		m_renderer.elementCollectionProccessing(footer, item, builder);
		DatasetItem dataset = m_datasets.get(m_datasets.size() - 1);
		m_renderer.getListener().onNewGroupingSummary(dataset, builder.toString());
	}

	@Override
	public void onHeader(HeaderDef header, DataItem item) {
		StringBuilder builder = new StringBuilder();
		m_renderer.elementCollectionProccessing(header, item, builder);
		DatasetItem dataset = m_datasets.get(m_datasets.size() - 1);
		m_renderer.getListener().onNewGroupingSummary(dataset, builder.toString());
	}

	/**
	 * Count values are printed as plain integers. Other aggregates go through the renderer's
	 * formatting, using the field's format, dataset and name. A null result is sent as an empty
	 * string.
	 */
	@Override
	public void onNewAfield(AggDatasetFieldItem afield, DataRecordSetItem item) {
		
		String formatted = null;
		if ("count".equalsIgnoreCase(afield.getDefinition().getAggregateFunc()))
			formatted = String.valueOf(afield.getValue().getAsInt());
		else
			formatted = m_renderer.getFormattedData(afield.getValue(), 
				afield.getDefinition().getFormat(), 
				afield.getDefinition().getDatasetName(), 
				afield.getDefinition().getName());
		
		if (formatted == null)
			formatted = "";
		
		m_renderer.getListener().onNewAfield(afield, item, formatted);
	}
}

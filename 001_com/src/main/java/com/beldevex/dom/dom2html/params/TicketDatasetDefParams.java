/*
 * Writes a dataset definition as an opening {dataset ...} marker carrying name, id, count, visible
 * and orderby, followed later by a closing {dataset} marker. doStartTag pushes the dataset onto a
 * "datasets" stack held as a context attribute, and doEndTag pops it. While the dataset's children
 * render, the stack top is therefore the innermost open dataset, which the field and
 * aggregate-field renderers compare against.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.EWrongDOMException;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.Stack;

public class TicketDatasetDefParams extends DOM2HtmlParams {

	/**
	 * Saved by doStartTag and passed on again by doEndTag.
	 */
	DatasetDef dataset = null;

	/**
	 * Creates and stores the stack on first use, so later lookups of "datasets" through the
	 * context find this same stack.
	 */
	private Stack<DatasetDef> getDatasets(IDOM2HtmlContext context) {
		Stack<DatasetDef> datasets = (Stack<DatasetDef>) context.getContextAttribute("datasets");
		if (datasets == null){
			datasets = new Stack<DatasetDef>();
			context.setContextAttribute("datasets", datasets);
		}
		
		return datasets;
	}
	
	private void datasetStarted(IDOM2HtmlContext context, DatasetDef dataset) {
		
		Stack<DatasetDef> datasets = getDatasets(context);
		datasets.push(dataset) ;
	}

	private void datasetFinished(IDOM2HtmlContext context, DatasetDef dataset) {
		Stack<DatasetDef> datasets = getDatasets(context);
		datasets.pop();
	}
	
	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		dataset = (DatasetDef)context.current();
		// The push comes before the name check, so a nameless dataset is already on the stack when
		// the exception is thrown.
		datasetStarted(context, dataset);
		context.append("{dataset");
		
		if (null != dataset.getName()){
			context.append(context.getWikiSyntaxVersion()<1?":":" ");
			context.append("name=\"" + dataset.getName() + "\"");
		}
		else{
			throw new EWrongDOMException("Dataset without name");
		}
		
		if (null != dataset.getId()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("id=\"" + dataset.getId() + "\"");
		}

		// A count of 0 is left out; any other value, negative included, is written.
		if (0 != dataset.getCount()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("count=\"" + dataset.getCount() + "\"");
		}

		if (!dataset.isVisible()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("visible=\"" + dataset.isVisible() + "\"");
		}
		
		// Both a null and an empty ordering are left out.
		if (null != dataset.getOrderBy() && !"".equals(dataset.getOrderBy())) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("orderby=\"" + dataset.getOrderBy() + "\"");
		}
		
		context.append("}");
	}

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		context.append("{dataset}");
		datasetFinished(context, dataset);
	}

	@Override
	public int getOptions(TicketElement e) {
		return 31;
	}

}

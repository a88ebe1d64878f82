package com.beldevex.document.data;

import com.beldevex.document.elements.DatasetGroupingDef;

/**
 * DatasetGroping is presentation of {@link com.beldevex.document.elements.DatasetGroupingDef}.
 * DatasetGroupings can be nested.
 * Each DatasetGoruping contents either {@link DatasetGroupingsCollection} or {@link DatasetRecords}.
 * 
  */
public class DatasetGrouping {
	private DatasetGroupingsCollection m_parent;
	private DatasetGroupingDef m_definition;
	private AggregateFieldCollection m_header;
	private AggregateFieldCollection m_footer;
	

	private GroupingContent m_groupingContent;
	private Dataset m_dataset;

	/**
	 * Get collection which contents this DatasetGrouping
	 * 
	 * @return collection which contents this DatasetGrouping
	 */
	public DatasetGroupingsCollection getParentCollection() {
		return m_parent;
	}
	
	/**
	 * Sets collection which contents this DatasetGrouping
	 * 
	 * @param parent collection which contents this DatasetGrouping
	 */
	public void setParentCollection(DatasetGroupingsCollection parent) {
		m_parent = parent;
	}
	
	/**
	 * Gets Definition of DatasetGrouping.
	 * 
	 * @return Definition of DatasetGrouping
	 */
	public DatasetGroupingDef getDefinition() {
		return m_definition;
	}
	
	/**
	 * Sets Definition of DatasetGrouping.
	 * 
	 * @param definition Definition of DatasetGrouping
	 */
	public void setDefinition(DatasetGroupingDef definition) {
		m_definition = definition;
	}
	
	/**
	 * Gets footer of grouping.
	 * 
	 * @return grouping footer
	 */
	public AggregateFieldCollection getFooter(){
		return m_footer;
	}
	
	/**
	 * Gets header of grouping.
	 * 
	 * @return grouping header
	 */
	public AggregateFieldCollection getHeader(){
		return m_header;
	}
	
	/**
	 * Gets content of grouping.
	 * i.e. whether it is {@link DatasetGroupingsCollection} or it is 
	 * {@link DatasetRecords}.
	 *  
	 * @return grouping content
	 */
	public GroupingContent getGroupingContent(){
		return m_groupingContent;
	}
	
	/**
	 * Sets content of grouping.
	 * i.e. whether it is {@link DatasetGroupingsCollection} or it is 
	 * {@link DatasetRecords}.
	 *  
	 */
	public void setGroupingContent(GroupingContent groupingContent){
		// Sets the back-link first; null content throws NullPointerException.
		groupingContent.setGrouping(this);
		m_groupingContent = groupingContent;
	}
	
	/**
	 * Sets footer of grouping.
	 * 
	 */
	public void setFooter(AggregateFieldCollection footer){
		// Only stores the footer; the collection's grouping link is left as it is.
		m_footer = footer;
	}
	
	/**
	 * Sets header of grouping.
	 * 
	 */	
	public void setHeader(AggregateFieldCollection header){
		// Only stores the header; the collection's grouping link is left as it is.
		m_header = header;
	}
	
	/**
	 * Returns {@link Dataset} which contains this DatasetGrouping.
	 * 
	 * @return {@link Dataset} which contains this DatasetGrouping
	 */
	public Dataset getDataset() {
		return m_dataset;
	}
	
	/**
	 * Sets parent {@link Dataset} which contains this {@link DatasetGrouping}.
	 * 
	 * @param dataset {@link Dataset} which contains this {@link DatasetGrouping}.
	 */
	public void setDataset(Dataset dataset) {
		m_dataset = dataset;
	}
}

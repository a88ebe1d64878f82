package com.beldevex.document.data;

import java.util.ArrayList;
import java.util.List;

/**
 * DatasetrGroupingsCollection is Collection of nested groupings. 
 * 
  */
public class DatasetGroupingsCollection extends GroupingContent{
	 private List<DatasetGrouping> m_datasetGroupingCollection;
	 /**
	  * Construct new DatasetGroupingsCollection with empty collection.
	  * 
	  */
	 public DatasetGroupingsCollection(){
		 m_datasetGroupingCollection = new ArrayList<DatasetGrouping>();
	 }
	 
	 /**
	  * Get size of collection
	  * 
	  * @return size of collection
	  */
	 public int size(){
		 return m_datasetGroupingCollection.size();
	 }
	 
	 /**
	  * Get {@link DatasetGrouping} with index from Collection
	  * 
	  * @return {@link DatasetGrouping} with index from Collection
	  */
	 public DatasetGrouping getByIndex(int index){
		 return m_datasetGroupingCollection.get(index);
	 } 
	 
	 /**
	  * Add {@link DatasetGrouping} to collection
	  * 
	  * @param datasetGrouping
	  */
	 public void add(DatasetGrouping datasetGrouping){
		 // A grouping added to two collections keeps only the later parent.
		 datasetGrouping.setParentCollection(this);
		 m_datasetGroupingCollection.add(datasetGrouping);
	 }
}

package com.beldevex.document.data;

import com.beldevex.document.EElementNotFound;
import com.beldevex.document.EUnknownAggregateFieldType;
import com.beldevex.document.EUnknownAggregateFunction;

/**
 * Calculates value of defined aggregate function for {@link com.beldevex.document.data.AggregateField}.
 * this value will be accessible at {@link #getValue()} 
  */
public class AggregateFunction {

	private Object m_value;
	private AggregateField m_aggregateField;

	/**
	 * Returns value of aggregate function
	 * 
	 * @return value of aggregate function
	 */
	public Object getValue() {
		return m_value;
	}
	
	/** 
	 * Makes aggregate function calculation for {@link AggregateField} and get 
	 * values from {@link DatasetRecords}
	 * 
	 * @param aggregateField contain aggregate function and field. 
	 * @param datasetRecords provides {@link com.beldevex.document.data.DatasetField}s
	 */
	public AggregateFunction(AggregateField aggregateField, DatasetRecords datasetRecords) 
									throws EUnknownAggregateFunction, 
										   EUnknownAggregateFieldType, 
										   EElementNotFound{
		// The sum is computed eagerly in the constructor. Only "sum" in any letter case is
		// accepted here.
		this.m_aggregateField = aggregateField;
		if(m_aggregateField.getDefinition().getAggregateFunc().equalsIgnoreCase("sum")){
			datasetRecordsProcessing(datasetRecords);
		} else {
			throw new EUnknownAggregateFunction("Unknown AggregateFunction " + m_aggregateField.getDefinition().getAggregateFunc());
		}
	}
	
	public AggregateFunction(AggregateField aggregateField,
				DatasetGroupingsCollection datasetGroupingsCollection)
						throws EUnknownAggregateFunction,
							   EUnknownAggregateFieldType, 
							   EElementNotFound{
		this.m_aggregateField = aggregateField;
		// Only "sum" in any letter case is accepted on this path. Nested groupings are summed
		// depth-first into one value.
		if(m_aggregateField.getDefinition().getAggregateFunc().equalsIgnoreCase("sum")){
			for(int i = 0; i < datasetGroupingsCollection.size(); i++){		
				datasetGroupingWork(datasetGroupingsCollection.getByIndex(i));
			}
		}else{
			throw new EUnknownAggregateFunction("Unknown AggregateFunction " + m_aggregateField.getDefinition().getAggregateFunc());
		}
	}
	
	private void datasetRecordsProcessing(DatasetRecords datasetRecords) throws EUnknownAggregateFunction, EUnknownAggregateFieldType, EElementNotFound{
		// the type of the first record's value decides how the field is summed
		String fieldName = m_aggregateField.getDefinition().getName();
		
		// The records must be non-empty, or getRecord(0) throws. A null or Long first value falls
		// through to EUnknownAggregateFieldType. The field name is the aggregate definition's
		// name, so each record needs a DatasetField of that name.
		if(datasetRecords.getRecord(0).fieldByName(fieldName).getValue() instanceof Integer) {
			int result = 0;
			Integer addValue;
			for(int i = 0; i < datasetRecords.size(); i++) {
				if(datasetRecords.getRecord(i).fieldByName(fieldName).getValue() instanceof Integer){
					addValue = (Integer) datasetRecords.getRecord(i).fieldByName(fieldName).getValue();
				}else{
					throw new EUnknownAggregateFunction("Type of DatasetField "+fieldName+" is not Integer");
				}
				result += addValue;
			}
			// m_value starts null, so the first batch stores its sum and later batches add to it,
			// e.g. groups 2+3+4 and then 1 give 10.
			if(m_value instanceof Integer){
				m_value = new Integer(result + (Integer)m_value);
			}else{
				m_value = new Integer(result);
			}
		}else if(datasetRecords.getRecord(0).fieldByName(fieldName).getValue() instanceof Double) {
			double result = 0;
			double tempValue;
			for( int i = 0; i < datasetRecords.size(); i++) {
				if(datasetRecords.getRecord(i).fieldByName(fieldName).getValue() instanceof Double){
					tempValue = (Double)datasetRecords.getRecord(i).fieldByName(fieldName).getValue();		
				}else{
					throw new EUnknownAggregateFunction("Type of DatasetField "+fieldName+" is not Double");
				}
				result += tempValue;
			}
			if(m_value instanceof Double){
				m_value = new Double(result+(Double)m_value);
			}else{
				m_value = new Double(result);
			}
		} else {
			throw new EUnknownAggregateFieldType("Unknown type of AggregateField " + fieldName);
		}
	}
	
	private void datasetGroupingWork(DatasetGrouping datasetGrouping) throws EUnknownAggregateFunction, EUnknownAggregateFieldType, EElementNotFound{
		// Content that is neither a collection nor records, including null, adds nothing.
		if(datasetGrouping.getGroupingContent() instanceof DatasetGroupingsCollection){
			DatasetGroupingsCollection datasetGroupingsCollection; 
			datasetGroupingsCollection = (DatasetGroupingsCollection) datasetGrouping.getGroupingContent();
			for(int datasetGroupingNum = 0; datasetGroupingNum < datasetGroupingsCollection.size(); datasetGroupingNum++){
				datasetGroupingWork(datasetGroupingsCollection.getByIndex(datasetGroupingNum));
			}
		}else if(datasetGrouping.getGroupingContent() instanceof DatasetRecords){
			DatasetRecords datasetRecords = (DatasetRecords) datasetGrouping.getGroupingContent();
			datasetRecordsProcessing(datasetRecords);
		 }
	}
	
}

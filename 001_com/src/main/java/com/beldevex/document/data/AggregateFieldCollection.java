package com.beldevex.document.data;

import com.beldevex.document.EElementNotFound;
import com.beldevex.document.elements.TicketDatasetGroupingSummaryDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AggregateFieldCollection is contents of grouping of dataset.
 * Collection may be set as Header or Footer or both of Header and Footer in {@link DatasetGrouping}:
 * {@link DatasetGrouping#setHeader(AggregateFieldCollection)} ,
 * {@link DatasetGrouping#setFooter(AggregateFieldCollection)}.
 * Value of each of {@link AggregateField} is result of
 * aggregate function of its definition.
 *  
 */
public class AggregateFieldCollection {
	private DatasetGrouping m_parent;
	private TicketDatasetGroupingSummaryDef m_definition;
	private List<AggregateField> m_aggregateFieldCollection;
	private String m_id;
	
	/**
	 * Construct new AggregateFieldCollection with empty collection of aggregate fields.
	 * 
	 */
	public AggregateFieldCollection() {
		// The id is the identity-based hash plus the clock, fixed at construction and never
		// regenerated.
		generateId(this);
		m_aggregateFieldCollection = new ArrayList<AggregateField>();
	}
	
	/**
	 * Returns size of collection.
	 * 
	 * @return size of collection
	 */
	public int size(){
		return m_aggregateFieldCollection.size();
	}
	
	/**
	 * Adds field to {@link java.util.List} of collection elements.
	 * 
	 * @param field field to add to {@link java.util.List}
	 */
	public void add(AggregateField field){
		// Adding the same field to two collections leaves it pointing only at the later one.
		field.setCollection(this);
		m_aggregateFieldCollection.add(field);
	}
	
	/**
	 * Return {@link AggregateField} by its name.
	 * Name of {@link AggregateField} is the name of its definition.
	 * 
	 * @param name name of field
	 * @return found {@link AggregateField}
	 * @throws EElementNotFound if {@link AggregateField} was not found.
	 */
	public AggregateField getByName(String name) throws EElementNotFound{
		// Linear scan; with duplicate names the first match wins. Every field needs a definition,
		// and a null name never matches, so it throws.
		Iterator iterator = m_aggregateFieldCollection.iterator();
		AggregateField temp;
		while(iterator.hasNext()) {
			temp = (AggregateField)iterator.next();
			if(temp.getDefinition().getName().equals(name)) {
				return temp;
			}
		}
		throw new EElementNotFound("AggregateField with name "+name+" not found.");
	}
	
	/**
	 * Gets {@link com.beldevex.document.data.AggregateField} from collection by its index.
	 * 
	 * @param index of {@link com.beldevex.document.data.AggregateField}
	 * @return field by index
	 */
	public AggregateField getByIndex(int index){
		// Throws IndexOutOfBoundsException outside 0 to size()-1.
		return m_aggregateFieldCollection.get(index);
	}
	
	/**
	 * Gets grouping of dataset which contents this collection.
	 * 
	 * @return grouping which contents this collection
	 */
	public DatasetGrouping getGrouping() {
		return m_parent;
	}
	
	/**
	 * Sets grouping of dataset which contents this collection.
	 * 
	 * @param parent grouping which contents this collection
	 */
	public void setGrouping(DatasetGrouping parent) {
		// DatasetGrouping.setHeader and setFooter do not set this link.
		m_parent = parent;
	}
	
	/**
	 * Gets Definition of this collection
	 * 
	 * @return Definition of this collection
	 */
	public TicketDatasetGroupingSummaryDef getDefinition() {
		return m_definition;
	}
	
	/**
	 * Sets Definition of this collection
	 * 
	 * @param definition Definition of this collection
	 */
	public void setDefinition(TicketDatasetGroupingSummaryDef definition) {
		m_definition = definition;
	}
	
	protected void generateId(Object obj) {
        int objId = obj.hashCode();
        int time = (int) System.currentTimeMillis();
        if (time < 0) 
            time = 0 - time;
        // Example: hash 0x1a2b and time 255 give "1a2bff". The hex parts are unpadded, so the
        // split point varies.
        m_id =  Integer.toHexString(objId) + Integer.toHexString(time);
	}
	
	public String getId() {
		return m_id;
	}
}

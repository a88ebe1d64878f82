/*
 * One operation in a modification: a target, an id, and two name/value property sets, props and
 * custom fields, each wrapped in a VObject. Their setters pass through to VObject, and the IName
 * overloads use the name's string.
 */
package com.beldevex.server.soap;

import com.beldevex.soap.PropertiesSequence;
import com.beldevex.utils.IName;

import java.util.Map;

@PropertiesSequence(sequence = {"target", "id", "props", "customFields"})
public class Operation {
	Object		m_target;
	Object		m_id;
	// These holders are never reassigned; setProps and setCustomFields change their contents
	// through VObject instead.
	VObject		m_props = new VObject(""); 
	VObject		m_customFields = new VObject(""); 
	
	public static final String PROP_ID = "id";  

	public Object getId() {
		return m_id;
	}
	public void setId(Object id) {
		// Only null, Long or ClientId is accepted; any other type, for example an Integer 5,
		// throws EWrongPropType naming the id property.
		if( null != id && !(id instanceof Long) && !(id instanceof ClientId) )
			throw new VObject.EWrongPropType(this, PROP_ID, id);
		m_id = id;
	}
	public Object getTarget() {
		return m_target;
	}
	public void setTarget(Object target) {
		m_target = target;
	}
	public Map<String, Object> getProps() {
		return m_props.getProps();
	}
	public void setProps(Map<String, Object> props) {
		m_props.setProps(props);
	}

	public void setProp(String name, Object value) {
		m_props.setProp(name, value);
	}
	
	public void setProp(IName name, Object value)
	{
		m_props.setProp(name.getName(), value);
	}
	
	public Map<String, Object> getCustomFields() {
		return m_customFields.getProps();
	}
	public void setCustomFields(Map<String, Object> props) {
		m_customFields.setProps(props);
	}
	
	public void setCustomField(String name, Object value) {
		m_customFields.setProp(name, value);
	}
	
	public void setCustomField(IName name, Object value)
	{
		m_customFields.setProp(name.getName(), value);
	}

}

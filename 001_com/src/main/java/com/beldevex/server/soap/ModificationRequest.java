/*
 * Session request describing a list of operations under an optional parent id, plus a parentOf id.
 * PropertiesSequence lists its serialized properties in the order parentId, ops, parentOf.
 */
package com.beldevex.server.soap;

import com.beldevex.soap.PropertiesSequence;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

@PropertiesSequence(sequence = {"parentId", "ops", "parentOf"})
public class ModificationRequest extends SessionRequest {
	
	// Lists each operation's target, and drops the inherited text if any property holds an array
	// longer than 10000 elements; for example, targets A and B give "modification: A B: " followed
	// by super's text, or nothing after the colon when such an array is present.
	public String toString()
	{
		String res = "modification:";
		boolean large = false;
		if( null != getOps() ){
			for(Operation ops: getOps()){
				res+=" "+ops.getTarget();
				for(Object val: ops.getProps().values()){
					if(null != val && val.getClass().isArray() && Array.getLength(val) > 10000){
						large = true;
					}
				}
			}
		}
		
		return res+": "+(large?"":super.toString());
	}

	List<Operation> m_ops = new ArrayList<Operation>();
	
	Long			m_parentId;
	

	VObject 		m_headers = new VObject("");

	public void addOperation(Operation op)
	{
		m_ops.add(op);
	}
	
	public List<Operation> getOps() {
		return m_ops;
	}

	public void setOps(List<Operation> ops) {
		m_ops = ops;
	}
	public Long getParentId() {
		return m_parentId;
	}

	public void setParentId(Long id) {
		m_parentId = id;
	}

	private Long m_parentOf;
	public Long getParentOf() {
		return m_parentOf;
	}

	public void setParentOf(Long parentOf) {
		m_parentOf = parentOf;
	}

}

/*
 * Builds one shared OVValidator at class load by letting six model classes register their rules,
 * then validates WFP objects against it.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVProto;
import com.evtanix.wfp.validation.OVValidator;

public class WFPValidator {

	static OVValidator m_ov = new OVValidator();
	
	static{
		WFPBase.addRules(m_ov);
		WFP.addRules(m_ov);
		WFPWorkflow.addRules(m_ov);
		WFPStatus.addRules(m_ov);
		WFPTransition.addRules(m_ov);
		WFPLocalization.addRules(m_ov);
	}
	
	public static OVValidator getOVValidator(){
		return m_ov;
	}
	
	public static OVProto validate(WFP wfp){
		return getOVValidator().validate(wfp);
	}
}

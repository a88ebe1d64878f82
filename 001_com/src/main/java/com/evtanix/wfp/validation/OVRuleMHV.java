/*
 * Rule that requires a field to be non-null; any non-null value passes.
 */
package com.evtanix.wfp.validation;

public class OVRuleMHV extends OVRule {

    @Override
    public String getErrorMessage(Object fieldValue) {
        return "Must have value";
    }
    
    @Override
    public boolean validate(Object object, Object field){
        return (null != field);
    }

}

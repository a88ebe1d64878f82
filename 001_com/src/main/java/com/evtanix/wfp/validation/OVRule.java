package com.evtanix.wfp.validation;

/**
 * A rule for one field of an object checked by OVValidator. Rules compare by identity, so the
 * same rule object registered twice for a field is a duplicate, two equal-looking rules are not.
 */
public abstract class OVRule {

	/**
	 * Text of the violation for the offending value.
	 */
	public abstract String getErrorMessage(Object fieldValue);

	/**
	 * @param object the node owning the field
	 * @param fieldValue the value of the field read by its name
	 * @return true when the value passes the rule
	 */
	public abstract boolean validate(Object object, Object fieldValue);
}

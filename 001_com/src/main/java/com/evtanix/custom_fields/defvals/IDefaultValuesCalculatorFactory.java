/*
 * Builds a default-value calculator for the given normal and custom field names.
 */
package com.evtanix.custom_fields.defvals;

public interface IDefaultValuesCalculatorFactory {

	public IDefaultValuesCalculator createCalculator(NCFieldNames cfieldNames);
}

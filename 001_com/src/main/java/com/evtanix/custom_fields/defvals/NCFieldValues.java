/*
 * Holds field values and their display values in four maps, split into normal and custom domains.
 * putByDomain writes a value and its display value under one key into the pair of maps chosen by
 * domain. merge copies another instance's four maps into this one. Both methods change this
 * instance and return it, so calls can be chained.
 */
package com.evtanix.custom_fields.defvals;

import com.evtanix.custom_fields.CFDatasetDomain;
import com.beldevex.server.srvapi.UPMap;

import java.util.Map;

public class NCFieldValues {
	public final Map<String, Object> normalValues;
	public final Map<String, Object> normalDisplayValues;
	public final Map<String, Object> customValues;
	public final Map<String, Object> customDisplayValues;
	
	public NCFieldValues() {
		this(UPMap.empty(), UPMap.empty(), UPMap.empty(), UPMap.empty());
	}
	
	public NCFieldValues(Map<String, Object> normalValues, Map<String, Object> normalDisplayValues, Map<String, Object> customValues, Map<String, Object> customDisplayValues) {
		
		this.normalValues = normalValues;
		this.normalDisplayValues = normalDisplayValues;
		this.customValues = customValues;
		this.customDisplayValues = customDisplayValues;
	}
	
	public NCFieldValues putByDomain(CFDatasetDomain domain, String key, Object value, Object displayValue) {
		
		// Only NORMAL selects the normal maps; any other domain, null included, writes to the
		// custom maps.
		Map<String, Object> values = CFDatasetDomain.NORMAL.equals(domain) ? normalValues : customValues;
		Map<String, Object> displayValues = CFDatasetDomain.NORMAL.equals(domain) ? normalDisplayValues : customDisplayValues;
		
		values.put(key, value);
		displayValues.put(key, displayValue);
		
		return this;
	}
	
	/**
	 * Entries from other replace entries with the same key, e.g. {a=1} merged with {a=2, b=3}
	 * gives {a=2, b=3}.
	 */
	public NCFieldValues merge(NCFieldValues other) {
		
		normalValues.putAll(other.normalValues);
		normalDisplayValues.putAll(other.normalDisplayValues);
		customValues.putAll(other.customValues);
		customDisplayValues.putAll(other.customDisplayValues);
		
		return this;
	}

	@Override
	public String toString() {
		
		return new StringBuilder()
		.append("normalValues:")
		.append(normalValues).append("\n")
		.append("normalDisplayValues: ")
		.append(normalDisplayValues).append("\n")
		.append("customValues: ").append(customValues).append("\n")
		.append("customDisplayValues: ").append(customDisplayValues).append("\n")
		.toString();
	}
}

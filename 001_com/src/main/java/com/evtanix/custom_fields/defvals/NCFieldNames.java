/*
 * Pairs the normal and custom field names a calculator needs loaded; the collections are stored as
 * given.
 */
package com.evtanix.custom_fields.defvals;

import java.util.Collection;

public class NCFieldNames {
	public final Collection<String> normalFields;
	public final Collection<String> customFields;
	
	public NCFieldNames(Collection<String> normalFields, Collection<String> customFields) {
		this.normalFields = normalFields;
		this.customFields = customFields;
	}
}

package com.evtanix.custom_fields.defvals;

import com.evtanix.custom_fields.CFInfo;
import com.beldevex.server.srvapi.filesystem.IFiletype;

import java.util.Map;

/**
 * Computes defaults for a new item; getSettingFieldNames names the fields whose values must be
 * passed to calcValues as settingValues.
 */
public interface IDefaultValuesCalculator {
	
	/**
	 * parent type is known environment
	 * and template instance is also known environment
	 * So here needed for values of the other fields only, for example, 
     * project_id, for getting project in order to get project server id
     * and for defaul value this project server id is used
	 */
	public NCFieldNames getSettingFieldNames();

	/**
	 * allCfInfo - returns some environment about special fields
     * so actually by templateInstance also the same can be got
	 */
	public NCFieldValues calcValues(IFiletype ftParent, IFiletype cftInstance,
			NCFieldValues settingValues, Map<String, CFInfo> allCfInfo);
}

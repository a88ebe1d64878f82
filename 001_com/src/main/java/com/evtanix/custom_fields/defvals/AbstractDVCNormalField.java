/*
 * Base for calculators that fill one normal field's default from one custom setting field.
 * getSettingFieldNames tells the caller which fields to load, and calcValues then receives those
 * values, passes the setting's value through extraProcess, and stores the result with its display
 * value under getFieldKey.
 */
package com.evtanix.custom_fields.defvals;

import com.evtanix.custom_fields.CFDatasetDomain;
import com.evtanix.custom_fields.CFInfo;
import com.beldevex.server.srvapi.filesystem.IFiletype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * returns default values of the field
 * it may depend on many other fields (normal and custom here)
 *
 */
public abstract class AbstractDVCNormalField implements IDefaultValuesCalculator {

	protected abstract String getCustomSettingKey();
	
	protected abstract String getFieldKey();
	
	private CFDatasetDomain getDomain() {
		return CFDatasetDomain.NORMAL;
	}
	
	@Override
	public NCFieldNames getSettingFieldNames() {
		List<String> normalFields = new ArrayList<String>();
		neededNormalFields(normalFields);

		List<String> customFields = new ArrayList<String>();
		neededCustomFields(customFields);
		String settingKey = getCustomSettingKey();
		// Inserted at the front only if the hooks did not already add it, so the default
		// neededCustomFields leaves the key listed once.
		if (null != settingKey && !customFields.contains(settingKey))
			customFields.add(0, settingKey);
		
		return new NCFieldNames(normalFields, customFields);
	}

	protected void neededCustomFields(List<String> customFields) {
		
		String f = getCustomSettingKey();
		if (null != f )
			customFields.add(f);
		
	}

	protected void neededNormalFields(List<String> normalFields) {
	}

	@Override
	public NCFieldValues calcValues(IFiletype ftParent, IFiletype ftNew, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {

		NCFieldValues res = new NCFieldValues();
		
		// allCfInfo must hold an entry for the setting key, because its def supplies the display
		// getter.
		IFiletype.IDisplayValueGetter dvg = allCfInfo.get(getCustomSettingKey()).def.getDisplayValueFromResponseGetter();
		
		Object defValue = settingValues.customValues.get(getCustomSettingKey());
		
		defValue = extraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
		
		res.putByDomain(getDomain(), getFieldKey(), defValue, dvg.getDisplayValue(defValue));
		
		return res;
	}

	/**
	 * Subclass hook; the default returns the setting value unchanged.
	 */
	protected Object extraProcess(IFiletype ftParent, IFiletype ftNew, Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {
		return defValue;
	}

}

/*
 * Reads custom field values for one node through ICustomFields and turns them into application
 * values. Field definitions are looked up for infoId and cached in a map that may be supplied up
 * front. When nodeId is null, read still checks that the field exists and then returns VNone.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldReader;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.Map;

public class CustomFieldReader implements IFieldReader {
	private final Long m_nodeId;
	private Map<String, CFInfo> cfInfos;
	ICustomFields m_icf;
	private long m_infoId;
	
	public CustomFieldReader(Long nodeId, long infoId, Map<String, CFInfo> initialCfInfos) {
		m_nodeId = nodeId;
		m_infoId = infoId;
		cfInfos = initialCfInfos;
		m_icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
	}
	
	/**
	 * A null cache is first loaded with just this field. On a miss, the field is queried once more
	 * and added to the cache, which may be the constructor's map. A field that is still unknown
	 * raises ECustomFieldNotFound.
	 */
	CFInfo getCFInfo(String fieldName) throws EFiles.ECustomFieldNotFound {
		CFInfo res = null;
		if (null == cfInfos)
			cfInfos = m_icf.queryFieldsInfo(
					m_infoId, 
					Arrays.asList(fieldName));
		
		res = cfInfos.get(fieldName);
		
		if (null != res)
			return res;
		
		res = m_icf.queryFieldsInfo(m_infoId, Arrays.asList(fieldName)).get(fieldName);
		
		if (null == res)
			throw new EFiles.ECustomFieldNotFound(fieldName);
		
		cfInfos.put(fieldName, res);
		return res;
	}
	
	@Override
	public Object read(String fieldName) throws EFiles.EFieldNotFound {
		CFInfo cfInfo = getCFInfo(fieldName);
		// The field lookup runs first, so an unknown name throws even when there is no node to
		// read.
		if (null == m_nodeId)
			return VNone.none;
		Map<String, Object> values = m_icf.queryFieldsData(m_nodeId, cfInfos, Arrays.asList(fieldName));
		return cfInfo.def.getDbAppValue(values.get(fieldName));
	}

	@Override
	public IField getField(String fieldName) throws EFiles.EFieldNotFound {
		return getCFInfo(fieldName).def;
	}
	
	@Override
	public void flush() {}
}

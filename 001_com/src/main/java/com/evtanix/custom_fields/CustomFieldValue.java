/*
 * Produces a column value from one custom field, named by the "name" parameter. initFt parses the
 * parameters once and resolves the field definition for the parent id. getNotNullSoapValue then
 * queries that field for the node id passed as the database value and returns the value, the
 * display value and the type, alone or as a map.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldValue extends FTFieldFunction {
	private boolean m_validRequest;
	private Map<String, CFInfo> m_cfInfos;
	private ICustomFields icf;
	private List<String> m_fieldNames;

	public static final String arg_name = "name";
	public static final String arg_type = "type";
	public static final String arg_displayValue = "displayValue";
	public static final String arg_value = "value";

	private CFInfo m_cfInfo;
	private String m_fieldName;
	private Set<String> m_requestedFields;
	private IFiletype.IDisplayValueGetter m_dvg;
	private String m_singleKey;	

	@Override
	public void initFt(FTFieldFunction.IFTFieldFunctionCtx ctx) throws RuntimeException {
		super.initFt(ctx);
		m_validRequest = false;
		// In this case the request stays invalid, and every later value is VUnknown.
		if (   !ctx.getFiletype().getName().equals(CDOutline.class.getName())
			&& ctx.getField().getName().equals(CDOutline.f_id.getName())) {
			return;
		}

		m_requestedFields = new HashSet<String>();

		m_fieldName = LongListRequest.<String>getNamedParam(
				ctx.getParams(), arg_name, String.class, LongListRequest.MustHaveValueMarker);

		// The type is off by default and the display value is on, so with no flags the single key
		// is the display value.
		if (LongListRequest.getNamedParam(ctx.getParams(), arg_type, Boolean.class, false))
			m_requestedFields.add(arg_type);
		if (LongListRequest.getNamedParam(ctx.getParams(), arg_displayValue, Boolean.class, true))
			m_requestedFields.add(arg_displayValue);

		// This applies only when both flags are false; the raw value is then the sole result.
		if (0 == m_requestedFields.size())
			m_requestedFields.add(arg_value);

		// With one key the bare value is returned; with two, for example type and displayValue
		// both true, a map is returned.
		if (1 == m_requestedFields.size())
			m_singleKey = m_requestedFields.iterator().next();

		icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
		m_cfInfos = icf.queryFieldsInfo(ctx.getParentId(), Arrays.asList(m_fieldName));
		m_cfInfo = m_cfInfos.get(m_fieldName);

		// The "name" parameter is required, and a name the parent does not know fails here rather
		// than on each row.
		if (null == m_cfInfo)
			throw new EFiles.ECustomFieldNotFound(m_fieldName);

		m_validRequest = true;
		m_fieldNames = Arrays.asList(m_fieldName);
		if (m_requestedFields.contains(arg_displayValue))
			m_dvg = m_cfInfo.def.getDisplayValueFromResponseGetter();
	}

	@Override
	public Object getNotNullSoapValue(FTFieldFunction.IFTFieldFunctionCtx ctx, Object databaseValue) {
		if (!m_validRequest)
			return VUnknown.unknown;

		// The database value is taken to be the node id whose field data is read.
		UPMap vals = icf.queryFieldsData((Long)databaseValue, m_cfInfos, m_fieldNames);

		Object v = vals.get(m_fieldName);
		v = m_cfInfo.def.getResponseValue(v);

		Map<String, Object> res = new HashMap<String, Object>();
		for (String name : m_requestedFields) {
			if (arg_value.equals(name)) {
				res.put(arg_value, v);
			} else if (arg_displayValue.equals(name)) {
				res.put(arg_displayValue, m_dvg.getDisplayValue(v));
			} else if (arg_type.equals(name)) {
				res.put(arg_type, m_cfInfo.def.getClass().getName());
			}
		}

		if (null != m_singleKey)
			return res.get(m_singleKey);

		return res;
	}
}

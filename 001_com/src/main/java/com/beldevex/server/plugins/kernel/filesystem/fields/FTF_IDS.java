package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Field holding a list of file ids (for example tags) in one string column, as "12,15,40".
 * Input may be that string or a collection/array of ids; each id must name an existing file of
 * the referenced type, when one is given.
 */
public class FTF_IDS extends FTF_SIMPLE {
	static final String SEPARATOR = ",";

	private String m_refTypeKey;

	public FTF_IDS() {
	}

	public FTF_IDS(String name) {
		super(name, 255);
	}

	public FTF_IDS(String name, Class<?> refType) {
		this(name);
		m_refTypeKey = refType.getName();
	}

	public String getRefTypeKey() {
		return m_refTypeKey;
	}

	public void setRefTypeKey(String refTypeKey) {
		m_refTypeKey = refTypeKey;
	}

	@Override
	public VObject toVObject() {
		VObject vo = super.toVObject();
		vo.setProp(FTF_FIELD.TYPE_KEY_NAME, m_refTypeKey);
		return vo;
	}

	@Override
	public void fromVObject(VObject vo) {
		m_refTypeKey = (String) vo.queryProp(FTF_FIELD.TYPE_KEY_NAME);
		super.fromVObject(vo);
	}

	/**
	 * @return the ids of a stored value, in order; empty for null or ""
	 */
	public static List<Long> parseIds(Object value) {
		List<Long> res = new ArrayList<Long>();
		if (null == value) {
			return res;
		}
		if (value instanceof long[]) {
			value = java.util.Arrays.stream((long[]) value).boxed().toArray();
		}
		if (value instanceof Object[]) {
			value = java.util.Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				if (null != o) {
					res.add(o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim()));
				}
			}
			return res;
		}
		if (value instanceof Number) {
			res.add(((Number) value).longValue());
			return res;
		}
		for (String s : value.toString().split(SEPARATOR)) {
			s = s.trim();
			if (!s.isEmpty()) {
				res.add(Long.parseLong(s));
			}
		}
		return res;
	}

	static String joinIds(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(id);
		}
		return sb.toString();
	}

	@Override
	public Object filterInput(Object value) {
		if (null == value) {
			return super.filterInput(value);
		}
		List<Long> ids = parseIds(value);
		if (ids.isEmpty()) {
			return super.filterInput(null);
		}
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype refType = null == m_refTypeKey ? null : meta.getFiletype(m_refTypeKey);
		for (Long id : ids) {
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(id);
			if (null == pi) {
				throw new EFiles.EFileNotFound(Long.toString(id));
			}
			if (null != refType && SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey() != refType.getId()
					&& pi.getCollectionType() != refType.getId()) {
				throw new EFiles.EWrongReferenceeType(refType, meta.getFiletype(pi.getCollectionType()));
			}
		}
		return super.filterInput(joinIds(ids));
	}

	/**
	 * Names of the listed files joined with ", "; files that no longer exist are left out.
	 */
	public static Object calcDisplayValue(IFileApi.IGeneral gen, Object dbValue) {
		if (null == dbValue) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Long id : parseIds(dbValue)) {
			if (null == gen.queryParentsInfo(id)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(gen.getName(id));
		}
		return sb.toString();
	}
}

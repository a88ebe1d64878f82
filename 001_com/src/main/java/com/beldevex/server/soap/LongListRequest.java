package com.beldevex.server.soap;

import java.util.Map;

import com.beldevex.utils.TFUtils;

/**
 * A request of a list that is read in pages.
 */
public class LongListRequest extends SessionRequest {
	private static final long serialVersionUID = 1L;

	/**
	 * Default value meaning "the parameter must be given".
	 */
	public static final Object MustHaveValueMarker = new Object() {
		@Override
		public String toString() {
			return "MustHaveValue";
		}
	};

	/**
	 * Thrown when a parameter that must be given is missing.
	 */
	public static class EParamMustHaveValue extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EParamMustHaveValue(String name) {
			super("Parameter \"" + name + "\" must have value");
		}
	}

	/**
	 * Thrown when a parameter has a value of another type than asked.
	 */
	public static class EWrongParamType extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EWrongParamType(String name, Class<?> cls, Object value) {
			super("Parameter \"" + name + "\" must be " + cls.getName() + " but is " + value.getClass().getName());
		}
	}

	private int m_limit;
	private int m_startFrom;

	public int getLimit() {
		return m_limit;
	}

	public void setLimit(int limit) {
		m_limit = limit;
	}

	public int getStartFrom() {
		return m_startFrom;
	}

	public void setStartFrom(int startFrom) {
		m_startFrom = startFrom;
	}

	/**
	 * Returns the named parameter converted to cls; def when it is absent or null (def
	 * {@link #MustHaveValueMarker} makes a missing parameter an error).
	 */
	public static <T> T getNamedParam(Map<String, Object> params, String name, Class<T> cls, Object def) {
		Object v = null == params ? null : params.get(name);
		return convertParam(name, v, cls, def);
	}

	@SuppressWarnings("unchecked")
	static <T> T convertParam(String name, Object v, Class<T> cls, Object def) {
		if(null == v) {
			if(MustHaveValueMarker == def)
				throw new EParamMustHaveValue(name);
			return (T) def;
		}
		if(null == cls || cls.isInstance(v))
			return (T) v;
		Object n = null;
		try {
			if(cls == Integer.class)
				n = TFUtils.asInteger(v);
			else if(cls == Long.class)
				n = TFUtils.asLong(v);
			else if(cls == Short.class)
				n = TFUtils.asShort(v);
			else if(cls == Double.class && (v instanceof Number || (v instanceof String && ((String) v).trim().length() > 0)))
				n = Double.valueOf(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new EWrongParamType(name, cls, v);
		}
		if(null != n)
			return (T) n;
		if(v instanceof String && ((String) v).trim().length() == 0 && Number.class.isAssignableFrom(cls))
			return convertParam(name, null, cls, def);
		if(cls == Boolean.class && v instanceof Number)
			return (T) Boolean.valueOf(((Number) v).intValue() != 0);
		if(cls == Boolean.class && v instanceof String)
			return (T) Boolean.valueOf("1".equals(v) || Boolean.parseBoolean((String) v));
		if(cls == String.class && v instanceof Number)
			return (T) v.toString();
		throw new EWrongParamType(name, cls, v);
	}
}

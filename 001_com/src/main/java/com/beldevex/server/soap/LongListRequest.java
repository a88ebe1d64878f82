package com.beldevex.server.soap;

import java.util.Map;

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
		if(v instanceof Number) {
			Number n = (Number) v;
			if(cls == Integer.class)
				return (T) Integer.valueOf(n.intValue());
			if(cls == Long.class)
				return (T) Long.valueOf(n.longValue());
			if(cls == Short.class)
				return (T) Short.valueOf(n.shortValue());
			if(cls == Double.class)
				return (T) Double.valueOf(n.doubleValue());
			if(cls == Boolean.class)
				return (T) Boolean.valueOf(n.intValue() != 0);
			if(cls == String.class)
				return (T) v.toString();
		}
		if(v instanceof String) {
			String s = (String) v;
			try {
				if(cls == Integer.class)
					return (T) Integer.valueOf(s.trim());
				if(cls == Long.class)
					return (T) Long.valueOf(s.trim());
				if(cls == Short.class)
					return (T) Short.valueOf(s.trim());
				if(cls == Double.class)
					return (T) Double.valueOf(s.trim());
			} catch (NumberFormatException e) {
				throw new EWrongParamType(name, cls, v);
			}
			if(cls == Boolean.class)
				return (T) Boolean.valueOf("1".equals(s) || Boolean.parseBoolean(s));
		}
		if(v instanceof Boolean && cls == Integer.class)
			return (T) Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		throw new EWrongParamType(name, cls, v);
	}
}

package com.beldevex.db.dml;

import com.beldevex.server.srvapi.ISrvPrepSqlGetter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL of PrepSql classes, built once per class.
 */
public class PrepSqlCache implements ISrvPrepSqlGetter {
	private final ConcurrentHashMap<Class<? extends PrepSql>, String> m_cache = new ConcurrentHashMap<Class<? extends PrepSql>, String>();

	public String getSql(Class<? extends PrepSql> cls) {
		String res = m_cache.get(cls);
		if (null == res) {
			res = buildSql(cls);
			m_cache.put(cls, res);
		}
		return res;
	}

	static String buildSql(Class<? extends PrepSql> cls) {
		try {
			java.lang.reflect.Constructor<? extends PrepSql> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance().toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot build SQL of " + cls.getName(), e);
		}
	}
}

package com.beldevex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer of the {@link ApiStack}: a map from an interface (or marker class) to its implementor.
 */
public class Api implements IApi, IFinitable {

	/**
	 * Thrown when no implementor of an interface is registered.
	 */
	public static class ENoImplementor extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ENoImplementor(Class<?> intf) {
			super("No implementor of " + (null == intf ? null : intf.getName()));
		}
	}

	private final Map<Class<?>, Object> m_implementors = new LinkedHashMap<Class<?>, Object>();

	public Api() {
	}

	@SuppressWarnings("rawtypes")
	public void setIntfImplementor(Class intf, Object impl) {
		m_implementors.put(intf, impl);
	}

	@Override
	public <T> T getIntfImplementor(Class<T> intf) {
		T res = queryIntfImplementor(intf);
		if(null == res)
			throw new ENoImplementor(intf);
		return res;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T queryIntfImplementor(Class<?> intf) {
		return (T) m_implementors.get(intf);
	}

	/**
	 * Finalises the implementors that are {@link IFinitable}, each once, in reverse order of
	 * registration.
	 */
	@Override
	public void finit() {
		List<Object> impls = new ArrayList<Object>(m_implementors.values());
		Collections.reverse(impls);
		Map<Object, Object> done = new IdentityHashMap<Object, Object>();
		RuntimeException first = null;
		for(Object o : impls) {
			if(o == this || !(o instanceof IFinitable) || done.containsKey(o))
				continue;
			done.put(o, o);
			try {
				((IFinitable) o).finit();
			} catch (RuntimeException e) {
				if(null == first)
					first = e;
			}
		}
		if(null != first)
			throw first;
	}
}

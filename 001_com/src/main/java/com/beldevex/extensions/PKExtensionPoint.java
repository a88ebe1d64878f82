package com.beldevex.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.beldevex.utils.ApiAlgs;

/**
 * An extension point: keeps its extensions in registration order. An extension registered as a Class
 * is instantiated when asked for, once when the point keeps single instances, otherwise on each
 * {@link IPKExtension#getInstance()}.
 */
public class PKExtensionPoint implements IPKExtensionPoint {

	private final Map<String, IPKExtension> m_extensions = new LinkedHashMap<String, IPKExtension>();
	private Class<?> m_extensionClass = Object.class;
	private boolean m_singleExtensionInstances = true;

	/**
	 * Thrown when an extension does not fit its extension point.
	 */
	public static class EWrongExtension extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EWrongExtension(String msg) {
			super(msg);
		}
	}

	/**
	 * An extension given as an object, or as a class to instantiate.
	 */
	private class Extension implements IPKExtension {
		private final Class<?> m_class;
		private Object m_instance;

		Extension(Object instance) {
			if(instance instanceof Class) {
				m_class = (Class<?>) instance;
			} else {
				m_class = null;
				m_instance = instance;
			}
		}

		@Override
		public synchronized Object getInstance() {
			if(null == m_class)
				return m_instance;
			if(!m_singleExtensionInstances)
				return ApiAlgs.newInstance(m_class);
			if(null == m_instance)
				m_instance = ApiAlgs.newInstance(m_class);
			return m_instance;
		}

		Class<?> getExtensionClass() {
			return null == m_class ? m_instance.getClass() : m_class;
		}
	}

	public PKExtensionPoint() {
	}

	/**
	 * Sets the type every extension must have.
	 */
	protected void setExtensionClass(Class<?> cls) {
		m_extensionClass = cls;
	}

	protected void setSingleExtensionInstances(boolean single) {
		m_singleExtensionInstances = single;
	}

	@Override
	public Map<String, IPKExtension> getExtensions() {
		return m_extensions;
	}

	@Override
	public IPKExtension getExtension(String id) {
		return m_extensions.get(id);
	}

	public IPKExtension getExtension(Class<?> extClass) {
		return getExtension(extClass.getName());
	}

	/**
	 * Registers the extension after {@link #validateExtension(IPKExtension)}. An extension put again
	 * under the same id replaces the earlier one.
	 */
	@Override
	public void putExtension(String id, Object instance) {
		if(null == id || null == instance)
			throw new EWrongExtension("Extension id and instance must be given (" + getClass().getName() + ")");
		IPKExtension old = m_extensions.remove(id);
		Extension ext = new Extension(instance);
		try {
			validateExtension(ext);
		} catch (RuntimeException e) {
			if(null != old)
				m_extensions.put(id, old);
			throw e;
		}
		m_extensions.put(id, ext);
	}

	/**
	 * Registers the instance under the name of its class.
	 */
	public void putExtension(Object instance) {
		putExtension(instance.getClass().getName(), instance);
	}

	/**
	 * Checks that the extension is of the extension class of this point.
	 */
	protected void validateExtension(IPKExtension ext) {
		Class<?> cls = ((Extension) ext).getExtensionClass();
		if(!m_extensionClass.isAssignableFrom(cls))
			throw new EWrongExtension(cls.getName() + " is not a " + m_extensionClass.getName()
					+ " as extension point " + getClass().getName() + " requires");
	}
}

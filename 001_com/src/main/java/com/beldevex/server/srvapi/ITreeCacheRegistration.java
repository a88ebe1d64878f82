package com.beldevex.server.srvapi;

import java.util.Set;

/**
 * Each item class may have only one factory, and the cache only one parent getter. A second
 * registration throws.
 */
public interface ITreeCacheRegistration extends IModeRegistration{
	
	/**
	 * Registers item factory
	 * @param cls interface of registering item
	 * @param factory
	 * @throws EFactoryAlreadyExists
	 */
	void registerFactory(Class<?> cls, ITreeCache.IItemFactory factory) throws EFactoryAlreadyExists;
	
	/**
	 * Registers parent getter if required
	 * @param search
	 * @throws EParentGetterAlreadyExists
	 */
	void registerParentGetter(ITreeCache.IParentGetter search) throws EParentGetterAlreadyExists;

	/**
	 * Returns the item classes that have a registered factory.
	 */
	public Set<Class<?>> getRegisteredInterfaces();

	public class EFactoryAlreadyExists extends RuntimeException {
		private static final long serialVersionUID = 6331155831411474131L;
		public EFactoryAlreadyExists(String msg) {super(msg);}
	}
	
	public class EParentGetterAlreadyExists extends RuntimeException {
		private static final long serialVersionUID = -8173239643160585469L;
		public EParentGetterAlreadyExists(String msg) {super(msg);}
	}

}

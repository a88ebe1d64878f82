package com.beldevex.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers around the {@link ApiStack}: logging, exceptions, assertions, profiling, time.
 */
public class ApiAlgs {

	/**
	 * An {@link IName} with a fixed name.
	 */
	public static class SimpleName implements IName {
		private final String m_name;

		public SimpleName(String name) {
			m_name = name;
		}

		@Override
		public String getName() {
			return m_name;
		}

		@Override
		public String toString() {
			return m_name;
		}
	}

	private static final ITime s_systemTime = new ITime() {
		@Override
		public long currentTimeMillis() {
			return System.currentTimeMillis();
		}
	};

	/**
	 * Returns the log of the class (or of the class of the object), made by the {@link LogFactory} on
	 * the ApiStack when there is one.
	 */
	public static Log getLog(Object objOrClass) {
		Class<?> cls = objOrClass instanceof Class ? (Class<?>) objOrClass
				: (null == objOrClass ? ApiAlgs.class : objOrClass.getClass());
		LogFactory f = ApiStack.queryInterface(LogFactory.class);
		if(null != f)
			return f.getInstance(cls);
		return LogFactory.getLog(cls);
	}

	/**
	 * Throws the throwable as it is when it is unchecked, otherwise wrapped in a RuntimeException.
	 */
	public static void rethrowException(Throwable e) {
		if(e instanceof RuntimeException)
			throw (RuntimeException) e;
		if(e instanceof Error)
			throw (Error) e;
		throw new RuntimeException(e);
	}

	/**
	 * A broken assumption of the code; unchecked, so transactions roll back as for other errors.
	 */
	public static class EAssertionFailed extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EAssertionFailed(String msg) {
			super(msg);
		}
	}

	public static void assertTrue(boolean b, String msg) {
		if(!b)
			throw new EAssertionFailed(msg);
	}

	public static void assertNotNull(Object o, String msg) {
		if(null == o)
			throw new EAssertionFailed(msg);
	}

	public static void assertEquals(Object expected, Object actual) {
		if(!TFUtils.equals(expected, actual))
			throw new EAssertionFailed("expected: " + expected + " but was: " + actual);
	}

	/**
	 * Opens a profiler item; it is counted by the {@link IProfiler} on the ApiStack when closed.
	 */
	public static IProfilerStack.PSI getProfItem(String group, String name) {
		return new IProfilerStack.PSI(group, name, ApiStack.queryInterface(IProfiler.class));
	}

	public static void closeProfItem(IProfilerStack.PSI psi) {
		if(null == psi || null == psi.m_profiler)
			return;
		psi.m_profiler.addItem(psi.m_group, psi.m_name, System.nanoTime() - psi.m_start);
	}

	/**
	 * Makes an object of the class with its no-argument constructor, also a non-public one. What the
	 * constructor throws comes out as by {@link #rethrowException(Throwable)}.
	 */
	public static <T> T newInstance(Class<T> cls) {
		try {
			java.lang.reflect.Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (java.lang.reflect.InvocationTargetException e) {
			rethrowException(e.getCause());
		} catch (Exception e) {
			rethrowException(e);
		}
		return null;
	}

	/**
	 * Returns the {@link ITime} on the ApiStack, or the system clock.
	 */
	public static ITime getITime() {
		ITime t = ApiStack.queryInterface(ITime.class);
		return null == t ? s_systemTime : t;
	}

	/**
	 * Reads a classpath resource next to the class as UTF-8 text.
	 */
	public static String readResource(Class<?> cls, String name) {
		InputStream is = cls.getResourceAsStream(name);
		if(null == is)
			throw new IllegalArgumentException("Resource not found: " + name + " of " + cls.getName());
		try {
			try {
				return new String(FileAlgs.readAll(is), "UTF-8");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			rethrowException(e);
			return null;
		}
	}
}

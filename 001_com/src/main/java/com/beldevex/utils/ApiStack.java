package com.beldevex.utils;

import java.util.Stack;

/**
 * A stack of {@link Api} layers. Each thread has its own stack; a lookup walks the layers from the
 * top down and takes the first implementor found. Null layers are skipped.
 * <p>
 * Instances also serve as a scratch stack handed to plug-ins, which push their layers on it
 * ({@link #getStack()}, {@link #pushApiIntoStack(Api)}).
 */
public class ApiStack {

	private static final ThreadLocal<ApiStack> s_current = new ThreadLocal<ApiStack>() {
		@Override
		protected ApiStack initialValue() {
			return new ApiStack();
		}
	};

	private final Stack<Api> m_stack = new Stack<Api>();

	/**
	 * The whole stack of the current thread seen as one {@link Api}. Set goes to the top layer.
	 */
	private static class StackApi extends Api {
		private final ApiStack m_owner;

		StackApi(ApiStack owner) {
			m_owner = owner;
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void setIntfImplementor(Class intf, Object impl) {
			Api top = m_owner.m_stack.isEmpty() ? null : m_owner.m_stack.peek();
			if(null == top)
				throw new IllegalStateException("no Api layer on the stack");
			top.setIntfImplementor(intf, impl);
		}

		@Override
		public <T> T queryIntfImplementor(Class<?> intf) {
			return m_owner.query(intf);
		}

		@Override
		public void finit() {
			// the layers are finalised by their owners
		}
	}

	public ApiStack() {
	}

	public Stack<Api> getStack() {
		return m_stack;
	}

	public void pushApiIntoStack(Api api) {
		m_stack.push(api);
	}

	@SuppressWarnings("unchecked")
	<T> T query(Class<?> intf) {
		for(int i = m_stack.size() - 1; i >= 0; i--) {
			Api api = m_stack.get(i);
			if(null == api)
				continue;
			Object res = api.queryIntfImplementor(intf);
			if(null != res)
				return (T) res;
		}
		return null;
	}

	private static ApiStack current() {
		return s_current.get();
	}

	/**
	 * Returns the implementor of the interface from the current thread's stack; throws when there is
	 * none.
	 */
	public static <T> T getInterface(Class<T> intf) {
		T res = current().query(intf);
		if(null == res)
			throw new Api.ENoImplementor(intf);
		return res;
	}

	/**
	 * Returns the implementor of the interface from the current thread's stack, or null.
	 */
	public static <T> T queryInterface(Class<T> intf) {
		return current().query(intf);
	}

	/**
	 * Returns a view of the whole stack of the current thread.
	 */
	public static Api getApi() {
		return new StackApi(current());
	}

	public static void pushApi(Api api) {
		current().m_stack.push(api);
	}

	public static void popApi() {
		current().m_stack.pop();
	}

	@SuppressWarnings("rawtypes")
	public static void pushInterface(Class intf, Object impl) {
		Api api = new Api();
		api.setIntfImplementor(intf, impl);
		pushApi(api);
	}

	/**
	 * Pops the given number of layers.
	 */
	public static void popInterface(int n) {
		for(int i = 0; i < n; i++)
			popApi();
	}
}

package com.beldevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class ApiStackTest {
	private int m_pushed;

	private static ITime clock(final long t) {
		return new ITime() {
			public long currentTimeMillis() {
				return t;
			}
		};
	}

	private void push(Api api) {
		ApiStack.pushApi(api);
		m_pushed++;
	}

	@After
	public void popAll() {
		ApiStack.popInterface(m_pushed);
	}

	@Test
	public void lookupWalksFromTheTopLayerDown() {
		Api lower = new Api();
		ITime lowerClock = clock(1);
		IName name = new ApiAlgs.SimpleName("n");
		lower.setIntfImplementor(ITime.class, lowerClock);
		lower.setIntfImplementor(IName.class, name);
		push(lower);
		push(null); // a layer a plug-in did not prepare
		Api upper = new Api();
		ITime upperClock = clock(2);
		upper.setIntfImplementor(ITime.class, upperClock);
		push(upper);

		assertSame(upperClock, ApiStack.getInterface(ITime.class));
		assertEquals(2, ITime.ITimeHelper.currentTimeMillis());
		// the view of the whole stack finds what only the lower layer has
		assertSame(name, ApiStack.getApi().getIntfImplementor(IName.class));

		ApiStack.popApi();
		m_pushed--;
		assertSame(lowerClock, ApiStack.getInterface(ITime.class));
	}

	@Test
	public void missingInterfaceIsNullForQueryAndAnErrorForGet() {
		assertNull(ApiStack.queryInterface(IProfiler.class));
		assertNull(ApiStack.getApi().queryIntfImplementor(IProfiler.class));
		try {
			ApiStack.getInterface(IProfiler.class);
			fail("getInterface must refuse a missing interface");
		} catch (Api.ENoImplementor e) {
			// expected
		}
	}

	@Test
	public void pushedInterfaceIsPoppedAndStacksArePerThread() throws Exception {
		ApiStack.pushInterface(IName.class, new ApiAlgs.SimpleName("mine"));
		m_pushed++;
		final AtomicReference<Object> seen = new AtomicReference<Object>("unset");
		Thread t = new Thread() {
			public void run() {
				seen.set(ApiStack.queryInterface(IName.class));
			}
		};
		t.start();
		t.join();
		assertNull(seen.get());
		assertEquals("mine", ApiStack.getInterface(IName.class).getName());
		ApiStack.popInterface(1);
		m_pushed--;
		assertNull(ApiStack.queryInterface(IName.class));
	}
}

package com.beldevex.server.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.beldevex.server.vobjects.ResultList;

public class VObjectTest {

	private static VObject saveAndLoad(VObject vo) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		vo.saveToStream(bos);
		return VObject.loadFromStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	@Test
	public void streamKeepsTypesOfTheValues() {
		VObject inner = new VObject("inner", new NamedVar[] { new NamedVar("x", 5L) });
		VObject vo = new VObject("outer");
		vo.setProp("int", 1);
		vo.setProp("long", 1L);
		vo.setProp("names", new String[] { "a", "b" });
		vo.setProp("none", null);
		vo.setProp("clob", new CLOBValue("text/plain", "hi"));
		vo.setProp("inner", inner);

		VObject res = saveAndLoad(vo);

		assertEquals("outer", res.getType());
		assertEquals(Integer.valueOf(1), res.getProp("int"));
		assertEquals(Long.valueOf(1), res.getProp("long"));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) res.getProp("names"));
		assertNull(res.getProp("none"));
		assertEquals(new CLOBValue("text/plain", "hi"), res.getProp("clob"));
		assertEquals(5L, ((VObject) res.getProp("inner")).getProp("x"));
		assertNull(res.queryProp("absent"));
		try {
			res.getProp("absent");
			fail("getProp of a property never set");
		} catch (VObject.ENoProp e) {
			// expected
		}
	}

	@Test
	public void registeredClassIsCreatedAgainFromItsStream() {
		VObject.registerClass(ResultList.class);
		ResultList rl = new ResultList();
		rl.getFieldDefs().add("id");
		rl.getValues().add(7L);

		Object res = VObject.getObject(saveAndLoad(rl.toVObject()));

		assertTrue(res instanceof ResultList);
		assertEquals(Arrays.asList("id"), ((ResultList) res).getFieldDefs());
		assertEquals(Arrays.<Object>asList(7L), ((ResultList) res).getValues());
	}

	@Test
	public void foreignTypeAndUnwritableValueAreRefused() {
		try {
			VObject.getObject(new VObject("java.lang.Thread"));
			fail("a class that is no IVOSerializable must not be created");
		} catch (IllegalArgumentException e) {
			// expected
		}
		VObject vo = new VObject("x");
		vo.setProp("thread", new Object());
		try {
			vo.saveToStream(new ByteArrayOutputStream());
			fail("a value that can't be written must be refused");
		} catch (VObject.EWrongPropType e) {
			// expected
		}
	}
}

package com.beldevex.tags;

import static org.junit.Assert.assertEquals;

import com.beldevex.server.flexrept.ServerJSONParser;

import java.util.List;

import org.junit.Test;

/**
 * Tag lists read through the server JSON parser, which must tolerate absent keys.
 */
public class TagDataParserTest {

	@Test
	public void tagsGetTheirColorOrTheDefaultAndNamelessOnesAreDropped() {
		List<TagData> tags = TagDataParser.parseString("["
				+ "{\"id\":\"5\",\"name\":\"urgent\",\"data\":\"{\\\"props\\\":{\\\"tagColor\\\":\\\"#ff0000\\\"}}\"},"
				+ "{\"id\":\"6\",\"name\":\"later\"},"
				+ "{\"id\":\"7\",\"name\":\"plain\",\"data\":\"{}\"},"
				+ "{\"id\":\"8\"},"
				+ "{\"name\":\"noid\"}]", new ServerJSONParser());
		assertEquals(3, tags.size());
		assertEquals(Long.valueOf(5), tags.get(0).getId());
		assertEquals("#ff0000", tags.get(0).getColor());
		assertEquals("later", tags.get(1).getName());
		assertEquals("#f79631", tags.get(1).getColor());
		assertEquals("#f79631", tags.get(2).getColor());
	}
}

package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection view is ordered by the database and windowed by startFrom and limit.
 */
public class CollectionViewPagingTest extends QuickServerTest {

	public void testOrderAndWindow() {
		long p = getTestId();
		for (String n : new String[] { "b", "d", "a", "c" })
			createFileT(p, FTFolder.class, n);
		LongListResponse r = collectionViewRequest(p, null, FTFolder.class.getName(), new String[] { "name" }, null,
				new String[] { "name" }, 1, 2);
		assertEquals(Arrays.asList((Object) "b", "c"), r.values());

		List<Object> desc = new ArrayList<Object>();
		desc.add(new CollectionViewRequest.DescField("name"));
		r = collectionViewRequest(p, null, FTFolder.class.getName(), new String[] { "name" }, null, null, desc, 3, 0);
		assertEquals(Arrays.asList((Object) "a"), r.values());
	}
}

package com.solvilor.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Test;

import com.beldevex.server.plugins.kernel.filesystem.InputStreamSeekableSource;

public class DeltaTest {

	@Test
	public void patchOfTheDeltaRebuildsTheTarget() throws Exception {
		byte[] src = new byte[20000];
		new Random(1).nextBytes(src);
		byte[] dst = new byte[20500];
		System.arraycopy(src, 0, dst, 0, 10000);
		new Random(2).nextBytes(new byte[0]);
		for(int i = 10000; i < 10500; i++)
			dst[i] = (byte) i;
		System.arraycopy(src, 10000, dst, 10500, 10000);

		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		GDiffWriter w = new GDiffWriter(new DataOutputStream(delta));
		InputStreamSeekableSource target = new InputStreamSeekableSource(new ByteArrayInputStream(dst));
		Delta.computeDelta(new InputStreamSeekableSource(new ByteArrayInputStream(src)), target.getInternalIS(),
				(int) target.length(), w);
		w.flush();
		w.close();
		assertTrue("delta must be much smaller than the target", delta.size() < 2000);

		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		GDiffPatcher.runPatch(new InputStreamSeekableSource(new ByteArrayInputStream(src)),
				new ByteArrayInputStream(delta.toByteArray()), rebuilt);
		assertArrayEquals(dst, rebuilt.toByteArray());
	}
}

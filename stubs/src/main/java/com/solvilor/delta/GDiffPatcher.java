package com.solvilor.delta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Applies a GDIFF delta to a source (javaxdelta).
 */
public class GDiffPatcher {

	/**
	 * Writes to out the target rebuilt from src and the patch.
	 */
	public static void runPatch(SeekableSource src, InputStream patch, OutputStream out) throws IOException {
		new com.nothome.delta.GDiffPatcher().patch(new SourceAdapter(src), patch, out);
	}
}

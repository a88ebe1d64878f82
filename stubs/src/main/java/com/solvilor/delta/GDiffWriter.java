package com.solvilor.delta;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a delta in the GDIFF format (javaxdelta's writer).
 */
public class GDiffWriter extends com.nothome.delta.GDiffWriter {

	public GDiffWriter(DataOutputStream out) throws IOException {
		super(out);
	}
}

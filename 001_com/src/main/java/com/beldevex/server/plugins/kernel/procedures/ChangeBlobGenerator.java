/*
 * Brings the blob id generator up to at least the file id generator's value. It builds a
 * FileIdGenerator over the blob folder from the server parameters and reads one key from it. It
 * reads one key from the IBlobIdGenerator implementor, then keeps drawing blob keys while that
 * value is lower.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.filesystem.FileIdGenerator;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.IBlobIdGenerator;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

public class ChangeBlobGenerator extends DataPreparationProcedure {

	public ChangeBlobGenerator() {
		super("ChangeBlobGenerator");
	}

	@Override
	public void run() throws Exception {

		ApiAlgs.getLog(this).trace(getEntityName());
		
		FileIdGenerator fileIdGen = new FileIdGenerator(SrvApiAlgs.getIServerParameters().getBlobFolder());
		long fIdV = fileIdGen.getKey();
		ApiAlgs.getLog(this).trace(String.format("Current file id generator value: %d", fIdV));
		
		IIdGenerator blbIdGen = (IIdGenerator)ApiStack.getApi().getIntfImplementor(IBlobIdGenerator.class);
		long blbIdV = blbIdGen.getKey();
		ApiAlgs.getLog(this).trace(String.format("Current blob id generator value: %d", blbIdV));
		
		// advance the blob id generator until it catches up with the file id generator
		if (blbIdV < fIdV) {
			// The loop ends only if getKey returns growing values. If each call adds one, blob at
			// 40 and file at 43 yield 41, 42, 43, and the loop stops at 43.
			do {
				blbIdV = blbIdGen.getKey();
			} while (blbIdV < fIdV);
			ApiAlgs.getLog(this).trace(String.format("Blob generator value increased to: %d", blbIdV));
		}
		
		ApiAlgs.getLog(this).trace("Function completed");
	}

}

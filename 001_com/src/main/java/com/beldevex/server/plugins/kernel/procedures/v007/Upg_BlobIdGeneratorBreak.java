/*
 * Hands the blob id generator, wrapped in a one-element array, to BreakIdGenerator, which does all
 * the work.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.IdGenerator;
import com.beldevex.server.plugins.kernel.upg_procedures.BreakIdGenerator;

public class Upg_BlobIdGeneratorBreak extends BreakIdGenerator{

    public Upg_BlobIdGeneratorBreak(IdGenerator blobIdGenerator) {
        super(new IdGenerator[]{blobIdGenerator});
    }

}

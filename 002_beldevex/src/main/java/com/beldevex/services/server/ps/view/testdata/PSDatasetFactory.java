/*
 * Builds a database-backed dataset factory from a PSContext, taking its executor and the datasets
 * that RequestUtils finds in the servlet context.
 */
package com.beldevex.services.server.ps.view.testdata;

import com.beldevex.common.datasets.DbDatasetFactory;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.util.RequestUtils;

public class PSDatasetFactory extends DbDatasetFactory implements IDatasetFactory{

	public PSDatasetFactory(PSContext ctx) {
		super(ctx.getExecutor(), RequestUtils.getDatasets(ctx.getServletContext()));
	}

}

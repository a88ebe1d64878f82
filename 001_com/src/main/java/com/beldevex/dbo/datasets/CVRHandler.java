package com.beldevex.dbo.datasets;

import com.beldevex.db.dml.IResSet;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.IPKRootExtensionPoint;
import com.beldevex.server.plugins.kernel.ep.view.PKEPFieldFunctions;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers a CollectionViewRequest from the dataset of its target: loads the requested columns
 * and the fields of the requested functions, applies the functions row by row and returns the
 * window [startFrom, startFrom+limit) of the records, a record starting at each row whose
 * isRowBeg() is true. Result columns are the requested ones followed by the function results.
 */
public class CVRHandler {

	public CVRHandler() {
	}

	private static IPKRootExtensionPoint getRoot() {
		return ApiStack.getInterface(IBasicServer.class);
	}

	/**
	 * Dataset of the request's target, or of its parent when it names no target.
	 */
	protected DSMetadata findMetadata(CollectionViewRequest req) {
		PKEPDatasetProviders ep = getRoot().getExtensionPoint(PKEPDatasetProviders.class);
		for (IPKExtension ext : ep.getExtensions().values()) {
			PKEPDatasetProvider p = (PKEPDatasetProvider) ext.getInstance();
			DSMetadata md = null;
			if (null != req.getTarget())
				md = p.queryTarget(req.getTarget());
			else if (null != req.getParentId() && p instanceof IQueryTargetById)
				md = ((IQueryTargetById) p).queryTargetById(req.getParentId());
			if (null != md)
				return md;
		}
		throw new EDSException("Unknown dataset " + (null != req.getTarget() ? req.getTarget() : req.getParentId()));
	}

	private List<FieldFunction> createFunctions(final CollectionViewRequest req) {
		List<FieldFunction> res = new ArrayList<FieldFunction>();
		for (final FieldFunctionRequest f : req.getFunctions()) {
			IPKExtension ext = getRoot().getExtension(PKEPFieldFunctions.class.getName(), f.getFunctionName());
			if (null == ext)
				throw new EDSException("Unknown field function " + f.getFunctionName());
			FieldFunction ff = (FieldFunction) ext.getInstance();
			ff.init(new FieldFunction.IFieldFunctionCtx() {
				public String getTarget() {
					return req.getTarget();
				}

				public String getField() {
					return f.getFieldName();
				}

				public Long getParentId() {
					return req.getParentId();
				}

				public Map<String, Object> getParams() {
					return f.getParams();
				}
			});
			res.add(ff);
		}
		return res;
	}

	/** Tells the response its window; set after the rows, as addRow applies a window it knows. */
	private static void setWindow(LongListResponse res, CollectionViewRequest req) {
		res.setStartFrom(req.getStartFrom());
		res.setLimit(req.getLimit());
	}

	public LongListResponse processAsLLR(CollectionViewRequest req) {
		DSMetadata md = findMetadata(req);
		try {
			List<String> outCols = new ArrayList<String>(req.getColumns());
			for (FieldFunctionRequest f : req.getFunctions())
				outCols.add(f.getResultName());
			LongListResponse res = new LongListResponse();
			res.setColNames(outCols);
			if (!md.check(req)) {
				setWindow(res, req);
				md.setLLRAttrs(res);
				return res;
			}
			List<String> loadCols = new ArrayList<String>(req.getColumns());
			for (FieldFunctionRequest f : req.getFunctions())
				if (!loadCols.contains(f.getFieldName()))
					loadCols.add(f.getFieldName());
			for (String c : loadCols)
				if (!md.getColumns().contains(c))
					throw new EDSException.ECVRColumnException.EColumnNotFound(c);
			List<FieldFunction> ffs = createFunctions(req);
			int[] ffIdx = new int[ffs.size()];
			for (int i = 0; i < ffs.size(); i++)
				ffIdx[i] = loadCols.indexOf(req.getFunctions().get(i).getFieldName()) + 1;

			// The window is applied here; the source sees an unpaged request. An order naming a
			// function result is applied here too, after the functions, the source seeing none.
			List<Object> orderBy = req.getOrderBy();
			boolean sortHere = false;
			for (Object o : orderBy)
				sortHere |= !md.getColumns().contains(o instanceof CollectionViewRequest.DescField ? ((CollectionViewRequest.DescField) o).getField() : o);
			int startFrom = Math.max(0, req.getStartFrom());
			int limit = req.getLimit();
			IResSet rs;
			req.setStartFrom(0);
			req.setLimit(0);
			if (sortHere)
				req.setOrderBy(new ArrayList<Object>());
			try {
				rs = md.load(loadCols, req, ffs);
			} finally {
				req.setStartFrom(startFrom);
				req.setLimit(limit);
				req.setOrderBy(orderBy);
			}
			List<List<List<Object>>> sorted = new ArrayList<List<List<Object>>>();
			int nCols = req.getColumns().size();
			int record = -1;
			while (rs.next()) {
				if (rs.isRowBeg() || record < 0)
					record++;
				if (!sortHere && limit > 0 && record >= startFrom + limit)
					break;
				List<Object> row = new ArrayList<Object>(outCols.size());
				for (int c = 1; c <= nCols; c++)
					row.add(rs.getObject(c));
				for (int i = 0; i < ffs.size(); i++)
					row.add(ffs.get(i).exec(rs.getObject(ffIdx[i])));
				if (sortHere) {
					if (sorted.size() <= record)
						sorted.add(new ArrayList<List<Object>>());
					sorted.get(record).add(row);
				} else if (record >= startFrom)
					res.addRow(row);
			}
			if (sortHere) {
				final Comparator<? super List<Object>> cmp = new ListRowComparator(SortResSet.createIndex(outCols, orderBy));
				Collections.sort(sorted, new Comparator<List<List<Object>>>() {
					public int compare(List<List<Object>> a, List<List<Object>> b) {
						return cmp.compare(a.get(0), b.get(0));
					}
				});
				for (int i = startFrom; i < sorted.size() && (limit <= 0 || i < startFrom + limit); i++)
					for (List<Object> row : sorted.get(i))
						res.addRow(row);
			}
			setWindow(res, req);
			md.setLLRAttrs(res);
			return res;
		} finally {
			md.close();
		}
	}
}

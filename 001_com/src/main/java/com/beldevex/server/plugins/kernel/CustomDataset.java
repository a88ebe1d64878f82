/*
 * Builds the answer to a collection view request for a dataset that a subclass fills in, then
 * reshapes it in fixed stages. populateRawResponse fills a flat, row-major value list whose
 * columns come from the dataset's filetype fields. populateResponse then applies where filtering,
 * ordering, start/limit paging and column truncation in that order, with an overridable hook after
 * ordering, after paging and at the end. The RawResponse flags let a subclass skip a stage it has
 * already done. processRequestEx wraps the final list in ResSet, a forward-only cursor that reads
 * cells straight from the flat list.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.db.dml.BasicResSet;
import com.beldevex.db.dml.IResSet;
import com.beldevex.dbo.datasets.ListRowComparator;
import com.beldevex.dbo.datasets.SortResSet;
import com.beldevex.eval.OlEval;
import com.beldevex.server.plugins.kernel.outline.OlEvalCVRConvertor;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base support for SOAP Customdatset field
 *
 */
public abstract class CustomDataset {

	/**
	 * Result of processRequestEx: the cursor, the headers of the final list, and a sourceStatus
	 * that processRequestEx sets to 0.
	 */
	public static class CDResponse {		
		public IResSet resSet;
		public int sourceStatus;
		public Map<String, Object> headers;
	}
	
	/**
	 * Lets a data source say whether the row at index i of the flat list begins a row, in place of
	 * BasicResSet's own answer.
	 */
	public interface IIsLLRRowBeg {
		boolean isRowBeg(LongListResponse listResponse, int i);
	}
	
	public interface ICDWithContext {
		void populateRawResponse(Api ctx, CollectionViewRequest req, RawResponse rawRes);
	}
	
	/**
	 * Every flag starts true, so each stage of populateResponse runs unless populateRawResponse
	 * clears its flag.
	 */
	public static class RawResponse {
		public LongListResponse res;
		
		public boolean mustBeOrdered = true;
		public boolean mustBeFilteredbyStartLimit = true;
		public boolean mustBeTruncatedByColumns = true;
		public boolean mustBeFilteredByWhere = true;
		
		public IIsLLRRowBeg isLLRRowBeg = null; 
		
	}
	
	/**
	 * The row count is fixed when the cursor is built, and m_currentRow starts at -1, so the first
	 * next() lands on row 0.
	 */
	public static class ResSet extends BasicResSet implements IResSet {

		private LongListResponse m_listResponse;
		int m_currentRow = -1;
		int m_rowNum;
		
		private final IIsLLRRowBeg m_irb;
		
		/* (non-Javadoc)
		 * @see com.beldevex.db.dml.BasicResSet#isRowBeg()
		 */
		@Override
		public boolean isRowBeg() {
			// Before the first next() the cursor is at -1, so the callback is never asked about a
			// row that does not exist.
			if (null == m_irb || m_currentRow<0)
				return super.isRowBeg();
			return m_irb.isRowBeg(m_listResponse, m_currentRow);
		}
		
		public ResSet(LongListResponse listResponse, IIsLLRRowBeg irb)
		{
			m_irb = irb;
			if (null == listResponse)
				throw new NullPointerException(LongListResponse.class.getSimpleName());
			m_listResponse = listResponse;
			// Integer division of values by columns, e.g. 12 values over 3 columns give 4 rows; a
			// list with no columns would divide by zero.
			m_rowNum = m_listResponse.values().size()/m_listResponse.colNames().size();
		}

		public ResSet(LongListResponse listResponse) {
			this(listResponse, null);
		}

		public Object getObject(int columnIndex) throws IndexOutOfBoundsException {
			// columnIndex is 1-based, so column 1 reads cell 0 of the current row.
			return m_listResponse.getCell(m_currentRow, columnIndex-1);
		}

		/**
		 * Only rewinds to before the first row and returns false; the caller must call next() to
		 * reach row 0.
		 */
		public boolean first() {
			m_currentRow = -1;
			return false;
		}

		public boolean next() {
			m_currentRow++;
			return m_currentRow < m_rowNum;
		}

		public List<String> getColumns() {
			return m_listResponse.colNames();
		}
		
	}
	
	public String getDatasetName(){
		return getClass().getName();
	}
	
	/**
	 * Column names are taken from the named dataset's filetype fields in the order its field
	 * collection yields them, and the value list starts empty.
	 */
	public static RawResponse createRawResponse(String datasetName) {
		String [] colNames = null;
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(datasetName);
		Collection<IField> fields = ft.getFields();
		colNames = new String[fields.size()];
		int idx = 0;
		for (IField fld: fields) {
			colNames[idx++] = fld.getName();
		}
		RawResponse rawRes = new RawResponse();
		rawRes.res = new LongListResponse(new LongListRequest());
		rawRes.res.setColNames(colNames);
		
		return rawRes;
	}

	public RawResponse createRawResponse(CollectionViewRequest req) {
		return createRawResponse(getDatasetName());
	}

	/**
	 * Output columns are the requested columns followed by one column per requested function,
	 * named by its field, and each cell is looked up by column name in the input row.
	 */
	public static LongListResponse truncateColumns(CollectionViewRequest req, LongListResponse resIn) {
		
		// Start and limit are zeroed here, as in filterByWhere and order, since paging is left to
		// filterByStartLimit, which keeps the request's values.
		LongListResponse res = new LongListResponse(req);
		res.setStartFrom(0);
		res.setLimit(0);
		
		if (req.getFunctions().isEmpty()) {			
			res.setColNames(req.getColumns());
		} else {
			ArrayList<String> colNames = new ArrayList<String>(req.getColumns());
			for (FieldFunctionRequest fr : req.getFunctions()) {
				colNames.add(fr.getFieldName());
			}
			res.setColNames(colNames);
		}
		
		// One buffer is reused for every row and cleared after each addRow, so each row starts
		// empty.
		ArrayList<Object> row = new ArrayList<Object>();
		for (int iRow=0; iRow<resIn.getValues().size()/resIn.colNames().size(); iRow++) {
			for (String colName: res.colNames()) {
				row.add(resIn.getCell(iRow, colName));
			}
			res.addRow(row);
			row.clear();
		}
		return res;
	}

	/**
	 * Keeps the request's start and limit and copies rows as sublists until addRow returns false,
	 * which ends the loop early.
	 */
	public static LongListResponse filterByStartLimit(CollectionViewRequest req, LongListResponse resIn) {
		LongListResponse res = new LongListResponse(req);
		res.setColNames(resIn.colNames());
		
		int rowSz = resIn.colNames().size();
		int rowNum = resIn.getValues().size()/rowSz;
		
		// rowPos advances one row width each step, e.g. with 3 columns rows start at 0, 3, 6.
		for(int i=0, rowPos=0; i<rowNum; i++, rowPos+=rowSz) {
			if (!res.addRow(resIn.getValues().subList(rowPos, rowPos+rowSz)))
				break;
			
		}
		
		return res;
	}

	public static LongListResponse filterByWhere(CollectionViewRequest req, LongListResponse resIn) {
		LongListResponse res = new LongListResponse(req);
		res.setColNames(resIn.colNames());
		res.setStartFrom(0);
		res.setLimit(0);
		
		// With neither equality pairs nor where expressions every value passes through unchanged.
		if (req.getWhere().isEmpty() && req.getWhereExprs().isEmpty()) {
			res.setValues(resIn.getValues());
		} else {
			// Equality pairs and where expressions are merged into one evaluator over the column
			// names, which evalList then applies to a row at its offset in the flat list.
			OlEvalCVRConvertor ec = new OlEvalCVRConvertor(res.colNames());
			for (Map.Entry<String, Object> cmp : req.getWhere().entrySet()) {
				ec.addEquals(cmp.getKey(), cmp.getValue());
			}
			for (WhereExpr expr : req.getWhereExprs()) {
				ec.addWhereExpr(expr);
			}
			
			OlEval e = ec.getOlEval();
			
			int rowSize = resIn.getColNames().length;
			for (int iRow=0; iRow < resIn.getRowsNumber(); iRow++) {
				// Offset of a row in the flat list, e.g. row 2 with 4 columns starts at value 8.
				int start = iRow*rowSize;
				if (e.evalList(resIn.getValues(), start)) {
					res.addRow(resIn.getValues().subList(start, start+rowSize));
				}				
			}
		}
		return res;
	}
	
	/*
	 * Lazy copy
	 */
	static class RowList extends AbstractList<RowList.Row> {
		
		/**
		 * View of one source row by its original index; values are read from the shared flat list,
		 * never copied.
		 */
		class Row extends AbstractList<Object> {
			int m_index;
			
			public Row(int index) {
				m_index = index;
			}

			@Override
			public Object get(int index) {
				return m_values.get(m_index*m_nCols+index);
			}

			@Override
			public int size() {
				return m_nCols;
			}
			
		}
	
	
		private int m_nCols;
		private List<Object> m_values;
		/**
		 * Permutation of row numbers, starting as 0..n-1; sorting rewrites only this array.
		 */
		int [] m_indieces;
		private int m_size;
		
		public RowList(int nColumns, List<Object> values) {
			m_nCols = nColumns;
			m_values = values;
			// Integer division drops any trailing partial row.
			m_size = m_values.size()/m_nCols;
			m_indieces = new int[m_size];
			for (int i=0; i<m_size; i++) {
				m_indieces[i] = i;
			}
		}

		
		@Override
		public Row get(int arg0) {
			return new Row(m_indieces[arg0]);
		}


		@Override
		public int size() {
			return m_size;
		}
		
		/**
		 * Collections.sort writes its result back through set, so only the index is replaced; the
		 * previous row view is taken first so it can be returned.
		 */
		@Override
		public Row set(int index, Row element) {
			Row prev = get(index);
			m_indieces[index] = element.m_index;
			return prev;
		}
		
	}

	
	/**
	 * Sorts row views by the order-by columns resolved to column positions, then copies the rows
	 * into a new list in sorted order; an empty order-by copies the values as they are.
	 */
	public static LongListResponse order(CollectionViewRequest req, LongListResponse resIn) {

		 LongListResponse res = new LongListResponse(req);
		 res.setStartFrom(0);
		 res.setLimit(0);	
		 res.setColNames(resIn.getColNames());

		 if (req.getOrderBy().isEmpty()) {
				res.setValues(resIn.getValues());
		 } else {
			  RowList rl = new RowList(resIn.getColNames().length, resIn.getValues());
			  List<Integer> indexColumns = SortResSet.createIndex(resIn.colNames(), req.getOrderBy());
			  Collections.sort(rl, new ListRowComparator(indexColumns));
			  for (RowList.Row row: rl)
				  res.addRow(row);
		 }
		 
		 return res;
	}


	public LongListResponse populateResponse(CollectionViewRequest req) {
		
		// Headers are read from the raw list before the stages run, since each stage builds a new
		// list from the request, and they are put back at the end.
		RawResponse rawRes = createRawResponse(req);
		Api ctx = new Api();
		// Implementors of ICDWithContext get the same Api context that is later passed to the
		// three hooks; others use the abstract populateRawResponse.
		if (this instanceof ICDWithContext)
			((ICDWithContext)this).populateRawResponse(ctx, req, rawRes);
		else
			populateRawResponse(req,rawRes);
		LongListResponse res = rawRes.res;

		Map<String, Object> headers = res.getHeaders();
		
		if (rawRes.mustBeFilteredByWhere)
			res = filterByWhere(req, res);
		
		// Filtering runs before ordering and paging, so the page is cut from filtered, sorted
		// rows, and truncation runs last so where and order-by can use columns the caller did not
		// request.
		if (rawRes.mustBeOrdered)
			res = order(req, res);
		res = postProcessOrdered(ctx, req, res);
		
		if (rawRes.mustBeFilteredbyStartLimit)
			res = filterByStartLimit(req, res);
	
		res = postProcessFilteredAndOrdered(ctx, req, res);
		
		if (rawRes.mustBeTruncatedByColumns)
			res = truncateColumns(req, res);
		res = postProcess(ctx, req, res);
		res.setHeaders(headers);
		return res;
	}
	
	/**
	 * The three hooks return the list unchanged unless overridden; each sees the list after the
	 * stages before it.
	 */
	public LongListResponse postProcessOrdered(Api ctx, CollectionViewRequest request, LongListResponse res) {
		return res;
	}
	
	public LongListResponse postProcessFilteredAndOrdered(Api ctx, CollectionViewRequest request, LongListResponse res) {
		return res;
	}

	public LongListResponse postProcess(Api ctx, CollectionViewRequest request, LongListResponse res) {
		return res;
	}

	
	public abstract void populateRawResponse(CollectionViewRequest req, RawResponse rawRes);

	public CDResponse processRequestEx(CollectionViewRequest req) {
		CDResponse res = new CDResponse();

		LongListResponse llr = populateResponse(req);
		res.headers = llr.getHeaders();
		// The cursor is built without a row-begin callback, so isRowBeg uses BasicResSet's answer.
		res.resSet = new ResSet(llr);
		res.sourceStatus = 0;
		
		return res;
	}	
}

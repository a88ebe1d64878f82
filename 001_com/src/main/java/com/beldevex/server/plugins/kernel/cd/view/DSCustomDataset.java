/*
 * Answers a collection view request by routing it through a DSViewFactory. It first widens the
 * requested columns to include every column the request filters, sorts or feeds to functions. The
 * factory's view rows are then copied into a fresh LongListResponse whose column names are that
 * widened list. When where expressions exist, the response is flagged so it must still be filtered
 * by them.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.utils.Api;

import java.util.ArrayList;
import java.util.List;

public class DSCustomDataset extends DBOCustomDataset{

	private DSViewFactory m_factory;

	public DSCustomDataset(DSViewFactory factory) {
		m_factory = factory;
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) 
	{
		CollectionViewRequest innerReq = new CollectionViewRequest();
		
		res.res = new LongListResponse(req);
		
		// Copied into new lists because names are removed below, and the request's own key set
		// must stay untouched.
		List<String> whereCols = new ArrayList<String>(req.getWhere().keySet());
		List<String> orderCols = new ArrayList<String>();
		// Order entries are either DescField or plain String; other types are skipped.
		for (Object obj: req.getOrderBy()) {
			String orderColumn = null;
			if (obj instanceof CollectionViewRequest.DescField) 
				orderColumn = ((CollectionViewRequest.DescField) obj).getField();
			else if (obj instanceof String)
				orderColumn = (String) obj;
			if (null != orderColumn){
				orderCols.add(orderColumn);
			}
		}
		// Duplicates are not removed. For example, columns [a], where {b} and orderBy [DescField
		// a] give cols [a, b, a].
		ArrayList<String> cols = new ArrayList<String>(req.getColumns());
		for (FieldFunctionRequest ff: req.getFunctions()){
			cols.add(ff.getFieldName());
			// A function result name is not a source column, so it is dropped from the extra where
			// and order columns; the function's input field is added instead.
			whereCols.remove(ff.getResultName());
			orderCols.remove(ff.getResultName());
		}
		// Only In and Between expressions contribute a column here; other expression types add
		// nothing.
		for (WhereExpr expr: req.getWhereExprs()){
			if (expr instanceof WhereExpr.ExprIn)
				cols.add( ((WhereExpr.ExprIn)expr).getColumnName() );
			else if (expr instanceof WhereExpr.ExprBetween)
				cols.add( ((WhereExpr.ExprBetween)expr).getColumnName() );
		}
		cols.addAll(whereCols);
		cols.addAll(orderCols);
		
		innerReq.setTarget(req.getTarget());
		innerReq.setParentId(req.getParentId());
		innerReq.setArgs(req.getArgs());
		innerReq.setColumns(cols);
		innerReq.setWhere(req.getWhere());
		innerReq.setHeaders(req.getHeaders());
		innerReq.setWhereExprs(req.getWhereExprs());

		DSView iData;
		// The inner request, not the original, is used because its column list is the widened one.
		iData = m_factory.getIterator(innerReq);
		
		// The response is rebuilt on innerReq so its column set matches the rows added below.
		res.res = new LongListResponse(innerReq);
		res.res.setColNames(cols);
		res.res.setStartFrom(0);
		res.res.setLimit(0);
		for(List<Object> row: iData)
			res.res.addRow(row);

		// The view itself applies only equality where entries, so where expressions must still be
		// evaluated on these rows.
		res.mustBeFilteredByWhere = !req.getWhereExprs().isEmpty();
	}
}

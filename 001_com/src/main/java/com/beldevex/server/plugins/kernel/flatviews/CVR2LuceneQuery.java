/*
 * Translates a collection view request into Lucene query and sort objects, and turns search hits
 * back into rows. cvr2Query builds the filter from equality conditions and where expressions,
 * using per-field definitions that encode values as stored index strings. cvr2Sort builds the
 * sort, and processRequest reads each hit's stored document and converts its fields to application
 * values. A condition that names a field with no definition raises a field-not-found error.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef.FVFDef;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.util.Version;

public class CVR2LuceneQuery {
    /**
     * Column order is the requested columns followed by one column per function request, named by
     * its field, and every row lists its values in that order. With zero hits, only the column
     * names are set.
     */
    public static LongListResponse processRequest(CollectionViewRequest req, StorageFlatViewDef def, ScoreDoc[] docs) {
        IIndexStorage stg = ApiStack.getInterface(IIndexStorage.class);
        LongListResponse res = new LongListResponse(req);
        
        ArrayList<String> columns = new ArrayList<String>(req.getColumns());
        for (FieldFunctionRequest ffr:req.getFunctions()){
            columns.add(ffr.getFieldName());
        }
        res.setColNames(columns);
        try {
            if (0!=docs.length){
                // Both lookup lists are resolved once, parallel to the columns, so the
                // per-document loop only indexes them: for columns [name, size], index 1 pairs
                // size's definition with size's filetype field.
                ArrayList<StorageFlatViewDef.FVFDef> fdefs = new ArrayList<StorageFlatViewDef.FVFDef>(columns.size());
                ArrayList<IField> ftFields = new ArrayList<IField>(columns.size());
                IFiletype ft = ApiStack.getInterface(IFileApi.IMeta.class).getFiletype(req.getTarget());
                for (String reqField:columns){
                    fdefs.add(def.getFieldDef(reqField));
                    ftFields.add(ft.getField(reqField));
                }
                // One list is reused for every row; it is filled, passed to addRow and then
                // cleared.
                ArrayList<Object> row = new ArrayList<Object>(fdefs.size());
                for(ScoreDoc score:docs){
                    Document doc = stg.document(score.doc);
                    int i=0;
                    for(FVFDef fdef:fdefs){
                        IField ftField = ftFields.get(i++);
                        // Decodes the stored value from the document, then converts it to the form
                        // used by the filetype field.
                        row.add(ftField.getDbAppValue(fdef.deserialize(doc)));
                    }
                    res.addRow(row);
                    row.clear();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a document read error, is passed to rethrowException rather
            // than returned.
            ApiAlgs.rethrowException(e);
        }
        return res;
    }
    /**
     * All conditions are combined with MUST. Each where-map entry becomes an exact term match on
     * its stored string, and each where expression adds its own query. For example, a where entry
     * for status plus a between on date gives a BooleanQuery with two MUST clauses.
     */
    public static Query cvr2Query(CollectionViewRequest req, Map<String, StorageFlatViewDef.FVFDef> fdefs) throws EFiles.EFieldNotFound {
        ArrayList<Query> queries = new ArrayList<Query>();
        
        for(Map.Entry<String, Object> entry:req.getWhere().entrySet()){
            FVFDef fdef = getFVFDef(req.getTarget(), fdefs, entry.getKey());
            
            String storedValue = fdef.toString(entry.getValue());
            // Values that the definition encodes as null add no condition.
            if (null != storedValue)
                queries.add(new TermQuery(new Term(fdef.getName(), storedValue)));
        }
        
        for(WhereExpr expr:req.getWhereExprs()){
            Query query = toQuery(expr, req, fdefs);
            queries.add(query);
        }
        
        FVFDef isActiveDef;
        
        // With no conditions at all, the query restricts to active files (is_active stored as 1)
        // when that field is indexed; otherwise listToQuery returns null for the empty list.
        if (  queries.isEmpty() 
           && null != (isActiveDef = fdefs.get(TFile.is_active.getName()))
           ){
               return new TermQuery(new Term(isActiveDef.getName(),
                       isActiveDef.toString(1))); 
        }
        
        
        return listToQuery(queries, BooleanClause.Occur.MUST);
    }
    public static Sort cvr2Sort(CollectionViewRequest req) {
        Sort res = new Sort();
        SortField [] sortFields = new SortField[req.getOrderBy().size()];
        int i=0;
        // A String sorts ascending and a DescField sorts descending, both compared as strings; any
        // other type fails the assertion.
        for(Object order:req.getOrderBy()){

            SortField sf=null;
            if (order instanceof String ){
                sf = new SortField((String)order, SortField.STRING);
            }else if (order instanceof CollectionViewRequest.DescField){
                sf = new SortField(((CollectionViewRequest.DescField)order).getField(), SortField.STRING,true);
            }else
                ApiAlgs.assertTrue(false, order.getClass().getName());

            sortFields[i++] = sf;
        }
        res.setSort(sortFields );
        return res;
    }
    
    /**
     * An empty list gives null, and a single query is returned unwrapped rather than as a
     * one-clause BooleanQuery; a longer list has every clause added with the same occur.
     */
    private static Query listToQuery(ArrayList<Query> queries, BooleanClause.Occur occur){
        if (queries.size() == 1){
           return  queries.get(0);
        } else if (queries.size() == 0){
            return null;
        } else {
            BooleanQuery resQuery = new BooleanQuery();
            for(Query query: queries){
                resQuery.add(query, occur);
            }
            return resQuery;
        }
        
    }
    
    /**
     * Maps each expression kind to a query; an unknown kind fails the assertion.
     */
    private static Query toQuery(WhereExpr expr, CollectionViewRequest req, Map<String, FVFDef> fdefs) {
        
        if (expr instanceof WhereExpr.ExprBetween){
            WhereExpr.ExprBetween cb = (WhereExpr.ExprBetween)expr;
            FVFDef fdef = getFVFDef(req.getTarget(), fdefs, cb.getColumnName());
            
            // Both ends are inclusive, and both bounds are encoded with the column's definition so
            // they compare as stored strings; the constant-score wrapper only filters.
            return new ConstantScoreQuery( 
                            new TermRangeFilter(fdef.getName(), 
                                    fdef.toString(cb.getFrom()), 
                                    fdef.toString(cb.getTo()), 
                                    true, true)
                            );
        }else if (expr instanceof WhereExpr.TextFieldsQuery){
            WhereExpr.TextFieldsQuery tfq = (WhereExpr.TextFieldsQuery)expr;
            ArrayList<Query> queries = new ArrayList<Query>();
            // Searches every field with a non-zero text boost, parsing the text with that field as
            // the default field. The per-field queries are joined with SHOULD, so a match in any
            // boosted field qualifies, and no boosted fields gives null.
            for(FVFDef fdef: fdefs.values()){
                if (0f != fdef.getTextBoost()){
                    // The analyzer is chosen from the query text itself and is fetched again for
                    // each field.
                    Analyzer analyzer = IndexStorage.getAnalyzerByText(tfq.getQuery());
                    QueryParser parser = new QueryParser(Version.LUCENE_30, fdef.getName(), analyzer);
                    try {
                        Query query = parser.parse(tfq.getQuery());
                        setBoost(query, fdef, fdefs);
                        queries.add(query);
                    } catch (ParseException e) {
                        ApiAlgs.rethrowException(e);
                    }
                }
            }
            return listToQuery(queries, BooleanClause.Occur.SHOULD );
        } else if (expr instanceof WhereExpr.ExprIn){
            WhereExpr.ExprIn inExpr = (WhereExpr.ExprIn)expr;
            ArrayList<Query> queries = new ArrayList<Query>();
            FVFDef fdef = getFVFDef(req.getTarget(), fdefs, inExpr.getColumnName());
            // IN becomes an OR of exact terms, one per value, and an empty value list gives null.
            for(Object obj:inExpr.getVals()){
                queries.add(new TermQuery(new Term(fdef.getName(),
                        fdef.toString(obj))));
            }
            return listToQuery(queries, BooleanClause.Occur.SHOULD);
        }else
            ApiAlgs.assertTrue(false, expr.getClass().getName());
        return null;
    }

    /**
     * Walks term queries, including those nested in boolean queries, and boosts each one by its
     * field's text boost. A term on the default field uses that field's definition, and a term
     * with an explicit field prefix uses the definition named by the prefix. Terms on unknown
     * fields and other query kinds keep their existing boost.
     */
    private static void setBoost(Query query, FVFDef fdef, Map<String, FVFDef> fdefs) {
        if(query instanceof TermQuery){
            TermQuery tq = (TermQuery)query;
            String field = tq.getTerm().field();
            FVFDef def;
            if (fdef.getName().equals(field)){
                def = fdef;
            }else{
                def = fdefs.get(field);
            }
            if (null != def)
                query.setBoost(def.getTextBoost());
        }else if(query instanceof BooleanQuery){
            BooleanQuery bq = (BooleanQuery)query;
            for(BooleanClause clause:bq.getClauses()){
                setBoost(clause.getQuery(), fdef, fdefs);
            }
        }
    }
    /**
     * Throws EFieldNotFound naming the target and the field instead of returning null.
     */
    private static FVFDef getFVFDef(String target, Map<String, FVFDef> fdefs, String name) {
        FVFDef fdef = fdefs.get(name);
        if (null == fdef)
            throw new EFiles.EFieldNotFound(target, name);
        return fdef;
    }
}

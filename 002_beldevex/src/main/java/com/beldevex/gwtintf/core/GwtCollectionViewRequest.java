/*
 * Describes one collection query sent over GWT RPC. It holds the target name, an optional parent
 * id or parent-of id, the columns to return, where values keyed by string, structured where
 * expressions, ordering values, field functions, positional arguments, an optional list of ids and
 * a distinct flag. Every collection field except onlyIds starts empty, the output mode starts as
 * ResultPresentation.RPC, and the Long fields and onlyIds start null. Getters return the live
 * collections, so callers can add to them in place, while setters replace the stored reference.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GwtCollectionViewRequest extends GwtLongListRequest implements IsSerializable{

    protected String m_target;
    /**
     * Both parent fields are boxed Long, so null means not set, which is distinct from an id of 0.
     */
    Long m_parentId;
    Long m_parentOf;
    ArrayList<String> m_columns = new ArrayList<String>();
    HashMap<String,GwtVariant> m_where = new HashMap<String,GwtVariant>();
    ArrayList<GwtVariant> m_orderBy = new ArrayList<GwtVariant>();
    ArrayList<GwtFieldFunctionRequest> m_functions = new ArrayList<GwtFieldFunctionRequest>();
    ArrayList<GwtVariant> m_args = new ArrayList<GwtVariant>();
    ArrayList<GwtWhereExpr> m_whereExprs = new ArrayList<GwtWhereExpr>();

    /**
     * Boxed like the parent fields so null means not set; this id and the modified date below are
     * stored and read independently.
     */
    Long m_waitForUpdateInboxFileId;
    Long m_waitForUpdateInboxFileModifiedDate;
    /**
     * Defaults to RPC, so a request that never calls setOutput asks for that presentation.
     */
    ResultPresentation m_output = ResultPresentation.RPC;
    /**
     * Unlike the other lists this one starts null, so callers must null-check getOnlyIds, and null
     * and an empty list are different states.
     */
    List<Long> m_onlyIds;
    /**
     * A primitive boolean, so it is false unless setDistinct(true) is called.
     */
    boolean m_distinct;
    
    
    public Long getParentOf() {
        return m_parentOf;
    }
    public void setParentOf(Long parentOf) {
        this.m_parentOf = parentOf;
    }
    public List<Long> getOnlyIds() {
        return m_onlyIds;
    }
    public void setOnlyIds(List<Long> m_onlyIds) {
        this.m_onlyIds = m_onlyIds;
    }
    public ArrayList<GwtWhereExpr> getWhereExprs() {
        return m_whereExprs;
    }
    public void setWhereExprs(ArrayList<GwtWhereExpr> whereExprs) {
        this.m_whereExprs = whereExprs;
    }
    public ArrayList<String> getColumns() {
        return m_columns;
    }
    public ArrayList<GwtVariant> getOrderBy() {
        return m_orderBy;
    }
    public Long getParentId() {
        return m_parentId;
    }
    public void setParentId(Long parentId) {
        this.m_parentId = parentId;
    }
    public String getTarget() {
        return m_target;
    }
    public void setTarget(String target) {
        this.m_target = target;
    }
    public HashMap<String,GwtVariant> getWhere() {
        return m_where;
    }
    public void setColumns(ArrayList<String> columns) {
        this.m_columns = columns;
    }
    public void setOrderBy(ArrayList<GwtVariant> orderBy) {
        this.m_orderBy = orderBy;
    }
    public void setWhere(HashMap<String,GwtVariant> where) {
        this.m_where = where;
    }
    public ArrayList<GwtFieldFunctionRequest> getFunctions()
    {
        return m_functions;
    }
    public void setFunctions(ArrayList<GwtFieldFunctionRequest> functions)
    {
        m_functions = functions;
    }
    public ArrayList<GwtVariant> getArgs() {
        return m_args;
    }
    public void setArgs(ArrayList<GwtVariant> args) {
        this.m_args = args;
    }
    public Long getWaitForUpdateInboxFileModifiedDate() {
        return m_waitForUpdateInboxFileModifiedDate;
    }
    public void setWaitForUpdateInboxFileModifiedDate(Long waitForUpdateInboxFileModifiedDate) {
        this.m_waitForUpdateInboxFileModifiedDate = waitForUpdateInboxFileModifiedDate;
    }
    public Long getWaitForUpdateInboxFileId() {
        return m_waitForUpdateInboxFileId;
    }
    public void setWaitForUpdateInboxFileId(Long waitForUpdateInboxFileId) {
        this.m_waitForUpdateInboxFileId = waitForUpdateInboxFileId;
    }
    public ResultPresentation getOutput() {
        return m_output;
    }
    public void setOutput(ResultPresentation output) {
        this.m_output = output;
    }
    public boolean isDistinct() {
        return m_distinct;
    }
    public void setDistinct(boolean distinct) {
        this.m_distinct = distinct;
    }
}

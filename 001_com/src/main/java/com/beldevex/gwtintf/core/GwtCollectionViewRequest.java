/*
 * Describes a query over a collection for GWT RPC: the target and parent to read, the columns
 * wanted, filters, ordering, per-field functions, extra arguments and how the result is presented.
 * Filters come in two forms: a name-to-value map in m_where and a list of GwtWhereExpr objects
 * such as between, in and not-null tests. Every collection field except m_onlyIds starts as an
 * empty container. The setters store the reference they are given without copying it. Anything
 * further comes from GwtLongListRequest.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GwtCollectionViewRequest  
    extends GwtLongListRequest 
    implements IsSerializable{
    
    private static final long serialVersionUID = -4058175303573855951L;
    
    protected String m_target;
    Long m_parentId;    
    /**
     * Column lists and maps start empty, not null, so callers can add to them without first
     * calling a setter.
     */
    ArrayList<String> m_columns = new ArrayList<String>();
    HashMap<String, GwtVariant> m_where = new HashMap<String, GwtVariant>();
    ArrayList<GwtVariant> m_orderBy = new ArrayList<GwtVariant>();
    ArrayList<GwtFieldFunctionRequest> m_functions = new ArrayList<GwtFieldFunctionRequest>();
    ArrayList<GwtVariant> m_args = new ArrayList<GwtVariant>();
    ArrayList<GwtWhereExpr> m_whereExprs = new ArrayList<GwtWhereExpr>();
    Long m_waitForUpdateInboxFileId;
    Long m_waitForUpdateInboxFileModifiedDate;
    /**
     * Defaults to ResultPresentation.RPC, so a request that never calls setOutput asks for that
     * presentation.
     */
    ResultPresentation m_output = ResultPresentation.RPC;
    /**
     * Left null by default, unlike the other lists, so readers must handle null when setOnlyIds
     * was never called.
     */
    List<Long> m_onlyIds;
	/**
	 * False unless setDistinct(true) is called.
	 */
	boolean m_distinct;
	
	public List<Long> getOnlyIds() {
		return m_onlyIds;
	}
	public void setOnlyIds(List<Long> onlyIds) {
		m_onlyIds = onlyIds;
	}
	
	public ArrayList<GwtWhereExpr> getWhereExprs() {
		return m_whereExprs;
	}
	public void setWhereExprs(ArrayList<GwtWhereExpr> whereExprs) {
		m_whereExprs = whereExprs;
	}

	/**
	 * Getters hand out the live lists and maps, so an add on the returned object changes this
	 * request directly.
	 */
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
    public HashMap<String, GwtVariant> getWhere() {
	    return m_where;
	}
    /**
     * Replaces the list reference; a list obtained earlier from getColumns is no longer the one
     * this request holds.
     */
    public void setColumns(ArrayList<String> columns) {
        this.m_columns = columns;
    }
    public void setOrderBy(ArrayList<GwtVariant> orderBy) {
        this.m_orderBy = orderBy;
    }
    public void setWhere(HashMap<String, GwtVariant> where) {
        this.m_where = where;
    }
	public ArrayList<GwtFieldFunctionRequest> getFunctions() {
		return m_functions;
	}
	public void setFunctions(ArrayList<GwtFieldFunctionRequest> functions) {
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
    public void setWaitForUpdateInboxFileModifiedDate(
            Long waitForUpdateInboxFileModifiedDate) {
        m_waitForUpdateInboxFileModifiedDate = waitForUpdateInboxFileModifiedDate;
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
        m_output = output;
    }
    
	public boolean isDistinct() {
		return m_distinct;
	}
	public void setDistinct(boolean distinct) {
		m_distinct = distinct;
	}	
}

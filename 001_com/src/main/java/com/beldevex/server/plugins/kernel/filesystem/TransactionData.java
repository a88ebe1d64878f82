/*
 * Records which rows a transaction changed and how, so each row's operation type can be worked
 * out. The outer map holds Row objects keyed by Long, and each Row maps field ids to a Field pair
 * of old and new value. Side maps keep explicit operation types per id, update comments and
 * function ids in insertion order, next to the author and start time. calcOpType reads these side
 * maps, so a Row's type depends on the TransactionData passed in.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.utils.TFUtils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TransactionData extends HashMap<Long, TransactionData.Row> implements Serializable {


	/**
	 * Database values are compared with the ordinal, so the order of the constants is part of the
	 * stored format: moving a constant changes how stored values are read.
	 */
	public static enum OP_TYPE {
		CREATE, UPDATE, DEACTIVATE, ACTIVATE, TRANSITION, E_TRANSITION, MOVE ;
		public static boolean isCreate(Object dbValue) {
			return TFUtils.equals(CREATE.ordinal(), dbValue);
		}
		public static boolean isMove(Object dbValue) {
			return TFUtils.equals(MOVE.ordinal(), dbValue);
		}
		public static boolean isCreateOrMove(Object dbValue) {
			return isCreate(dbValue) || isMove(dbValue);
		}
	}

	public static class VersionedField implements Serializable{
		private static final long serialVersionUID = -327195010802889733L;
		public int m_version;
		public Object m_value;
	}

	public static class Field implements Serializable {


		private static final long serialVersionUID = 2115026993439715409L;
		private Object m_old;
		private Object m_new;

		private void setOld(Object old) {
			m_old = old;
		}

		private void setNew(Object new1) {
			m_new = new1;
		}

		public Object getOld() {
			return m_old;
		}

		public Object getNew() {
			return m_new;
		}

		public Field() {
		}

		public Field(Object oldValue, Object newValue) {
			setOld(oldValue);
			setNew(newValue);
		}
	}

	/**
	 * Only the put(long, Object, Object) overload adds fields. The inherited Map put is
	 * AbstractMap's own, while get, size and iteration work through the entrySet backed by
	 * m_fields.
	 */
	public static class Row extends AbstractMap<Long, Field> implements Serializable {

		private OP_TYPE m_opType;
		private static final long serialVersionUID = -8423755597074765033L;
		private boolean m_isNew;

		/**
		 * Checks run in a fixed order and the first match wins. A set op type is returned as is; a
		 * missing row id, or an id found among the update comment values, gives null. Next come an
		 * entry in the transaction's op map, a new row of the move filetype (MOVE), any other new
		 * row (CREATE), and an is_active change from 1 to 0 or from 0 to 1. Any recorded field
		 * then gives UPDATE, and a row with no fields gives null.
		 */
		public OP_TYPE calcOpType(TransactionData td, Long isActiveId, Long ftMoveId) {
			if(null!=getOpType())
				return getOpType();
			Long id = getRowId();
			if(null==id)
				return null;
			if(td.isCommentLinkedToUpdate(id))
				return null;
			OP_TYPE ot = td.getOps().get(id);
			if (null!=ot)
				return ot;
			if( isNew() && null!= ftMoveId && TFUtils.equals(ftMoveId, getFiletypeId()))
				return OP_TYPE.MOVE;
			if(isNew())
				return OP_TYPE.CREATE;
			Field isActive = get(isActiveId);
			if(null!=isActive){
				if( TFUtils.equals(1, isActive.getOld()) && TFUtils.equals(0, isActive.getNew()) )
					return OP_TYPE.DEACTIVATE;
				else if( TFUtils.equals(0, isActive.getOld()) && TFUtils.equals(1, isActive.getNew()) )
					return OP_TYPE.ACTIVATE;
			}
			// Also reached when is_active is recorded with some other pair, such as 1 to 1; that
			// row then counts as UPDATE.
			if(this.size()>0)
				return OP_TYPE.UPDATE;
			else
				return null;
		}

		public String toString(){
			return "{isNew="+isNew()+", changed="+isChanged()+", id="+getRowId()+"}";
		}

		/**
		 * Starts true, so a freshly built row counts as changed before any put.
		 */
		private boolean m_changed = true;
		HashMap<Long, Field> m_fields = new HashMap<Long, Field>();

		private Row m_triggeredBy;
		private final Long m_parentId;
		private final Long m_filetypeId;
		private final Long m_rowId;


		public Row(Row triggeredBy, boolean bNew, Long parentId, Long filetypeId, Long rowId) {
			setNew(bNew);
			m_triggeredBy = triggeredBy;
			m_parentId = parentId;
			m_filetypeId = filetypeId;
			m_rowId = rowId;
		}
		public Row() {
			m_parentId = null;
			m_filetypeId = null;
			m_rowId = null;
		}

		public boolean isNew() {
			return m_isNew;
		}

		public Set<Map.Entry<Long, Field>> entrySet() {
			return m_fields.entrySet();
		}

		/**
		 * Keeps the first previous value and overwrites only the new one. For example, put(7, "b",
		 * "a") then put(7, "c", "b") leaves old "a" and new "c", the change across the whole
		 * transaction.
		 */
		public void put(long id, Object newValue, Object prevValue) {
			setChanged(true);
			Field f = m_fields.get(id);
			if(null == f) {
				f = new Field();
				f.setOld(prevValue);
				m_fields.put(id, f);
			}
			f.setNew(newValue);
		}

		public Row getTriggeredBy() {
			return m_triggeredBy;
		}

		public Long getParentId() {
			return m_parentId;
		}

		public Long getFiletypeId() {
			return m_filetypeId;
		}

		public Long getRowId() {
			return m_rowId;
		}

		public void setChanged(boolean changed) {
			m_changed = changed;
		}

		public boolean isChanged() {
			return m_changed;
		}

		public void setNew(boolean isNew) {
			m_isNew = isNew;
		}

		public OP_TYPE getOpType() {
			return m_opType;
		}

		public void setOpType(OP_TYPE opType) {
			m_opType = opType;
		}
	}





	private LinkedHashMap<Long, Long> m_updateComments;
	private LinkedHashMap<Long, OP_TYPE> m_ops;
	private LinkedHashMap<Long, Long> m_funcIds;
	private static final long serialVersionUID = -8076089114867376501L;
	Long m_author;
	Long m_startedAt;

	/**
	 * Searches the map's values, not its keys, so the test is linear in the number of update
	 * comments.
	 */
	public boolean isCommentLinkedToUpdate(Long commentId) {
		return getUpdateComments().containsValue(commentId);
	}

	public TransactionData() {
		m_updateComments = new LinkedHashMap<Long, Long>();
		m_ops = new LinkedHashMap<Long, OP_TYPE>();
		m_funcIds = new LinkedHashMap<Long, Long>();
	}

	public Long getAuthor() {
		return m_author;
	}

	public void setAuthor(Long v) {m_author=v;}

	public Long getStartedAt() {
		return m_startedAt;
	}

	public void setStartedAt(Long time) {
		m_startedAt=time;
	}

	public void setUpdateComments(LinkedHashMap<Long, Long> updateComments) {
		m_updateComments = updateComments;
	}

	public LinkedHashMap<Long, Long> getUpdateComments() {
		return m_updateComments;
	}

	public LinkedHashMap<Long, OP_TYPE> getOps() {
		return m_ops;
	}

	public void setOps(LinkedHashMap<Long, OP_TYPE> ops) {
		m_ops = ops;
	}

	public LinkedHashMap<Long, Long> getFuncIds() {
		return m_funcIds;
	}

	public void setFuncIds(LinkedHashMap<Long, Long> funcIds) {
		m_funcIds = funcIds;
	}
}

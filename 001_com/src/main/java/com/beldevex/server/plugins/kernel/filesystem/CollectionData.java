/*
 * Wraps a collection header with pending changes (a size delta, creator and modifier ids, and
 * creation and update times) that the getters lay over the header until flush writes them out.
 * flush rebuilds the header from the merged values and clears the pending fields. On the first
 * flush a new collection is inserted through writeNew, and later flushes of an existing one call
 * update with the modifier, the time and the size delta.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.dml.StmtContainer;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;

public class CollectionData implements ICollectionData {
	private ICollectionHeader m_header;
	boolean m_bNew;
	private int m_deltaSize;
	private Long m_createTime;
	private Long m_updateTime;
	private Long m_creatorId;
	private Long m_modifierId;
	private ICollectionWriter m_writer;

	/**
	 * Target that flush writes to; CollectionWriter is the version backed by TCollection.
	 */
	interface ICollectionWriter{
		void writeNew(ICollectionHeader header);
		void update(long id, long usrId, long time, int deltaSize);
	}
	
	public static class CollectionWriter implements ICollectionWriter {
		
		/**
		 * Each call opens its own statement container and closes it even if the update throws.
		 */
		public void update(long id, long usrId, long time, int deltaSize) {
			StmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				TCollection.updateCollection(sc, id, deltaSize, usrId, time);
			}finally{
				sc.close();
			}
		}
		
		public void writeNew(ICollectionHeader h){
			TCollection.PQInsertCollection.exec(h.getId(), h.getParentId(), h.getTypeId(), h.getCreator(), h.getCreated(), h.getModifier(), h.getModified(), h.getSize());
		}
	}
	
	public CollectionData(ICollectionHeader ch, ICollectionWriter writer) {
		m_header = ch;
		m_bNew = false;
		m_writer = writer;
	}
	
	public CollectionData(long id, long parentId, long typeId, ICollectionWriter writer){
		// A new header starts with size, owner, creator, modifier and both times at zero.
		m_header = new CollectionHeaderFactory.CollectionHeader(id, parentId, 0, typeId, 0, 0, 0, 0, 0);
		m_bNew = true;
		m_writer = writer;
	}

	public void flush() {
		if(!isFlushed()){
			// The rebuilt header always gets owner 0.
			m_header = new CollectionHeaderFactory.CollectionHeader(
					m_header.getId(),
					m_header.getParentId(),
					getSize(),
					m_header.getTypeId(),
					0,
					getCreator(),
					getCreated(),
					getModifier(),
					getModified());
			m_creatorId = null;
			m_createTime = null;
			m_modifierId = null;
			m_updateTime = null;
			if(m_bNew){
				m_bNew = false;
				m_writer.writeNew(m_header);
			}else{
				m_writer.update(m_header.getId(), 
						m_header.getModifier(),
						m_header.getModified(),
						m_deltaSize);
			}
			m_deltaSize = 0;
		}
	}

	/**
	 * Creator and creation time are not checked because they are only set together with modifier
	 * and update time.
	 */
	public boolean isFlushed() {
		boolean res = 
		m_deltaSize == 0 && 
		null == m_updateTime &&
		null == m_modifierId;
		return res;
	}

	public long getCreator() {
		return null == m_creatorId ? m_header.getCreator() : m_creatorId;
	}

	public long getModifier() {
		return null == m_modifierId ? m_header.getModifier() : m_modifierId;
	}

	public long getCreated() {
		return null == m_createTime ? m_header.getCreated() : m_createTime;
	}

	public long getModified() {
		return null == m_updateTime ? m_header.getModified() : m_updateTime;
	}

	public long getParentId() {
		return m_header.getParentId();
	}

	public long getSize() {
		return m_header.getSize() + m_deltaSize;
	}

	public long getTypeId() {
		return m_header.getTypeId();
	}

	public long getId() {
		return m_header.getId();
	}

	public long getOwner() {
		return 0;
	}

	/**
	 * Deltas accumulate until flush: +3 then -1 leaves 2, so getSize returns the header size plus
	 * 2.
	 */
	public void changeSize(int delta) {
		m_deltaSize += delta;
	}

	/**
	 * For new data, the first call also fixes the creation time: setModified(10) then
	 * setModified(20) gives created 10 and modified 20. For existing data, a time equal to the
	 * stored one leaves the object flushed.
	 */
	public void setModified(long time) {
		if(m_bNew){
			if(null == m_updateTime)
				m_createTime = time;
			m_updateTime = time;
		}else {
			if(time != m_header.getModified())
				m_updateTime = time;
		}
	}

	/**
	 * Follows the same rule as setModified: on new data the first user also becomes the creator,
	 * and on existing data an unchanged modifier is not recorded.
	 */
	public void setModifier(long usrId) {
		if(m_bNew){
			if(null == m_modifierId)
				m_creatorId = usrId;
			m_modifierId = usrId;
		}else{
			if(m_header.getModifier() != usrId){
				m_modifierId = usrId;
			}
		}
	}

	public boolean isNew() {
		return m_bNew;
	}
}

/*
 * Decides, row by row, which history operations to drop when a file's history is compressed.
 * THistOp.BL.compressHistory feeds it rows in date-then-id order and deletes each id it returns.
 * Its three fields hold the current run: the last op id, the run's key and the run length.
 */
package com.evtanix.history;

import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.utils.TFUtils;

/**
 * History is compressed if next are true
 * - operation for now is update
 * - comment is empty
 * - there are more than 2 consecutive operations for one file, same user and field
 *
 */
public class THistOpCompressor {
	private Long m_prev_id;
	
	CompressorKey m_prev_ck;
	
	/**
	 * Number of consecutive qualifying rows that share m_prev_ck.
	 */
	int cnt = 0;
	
	/**
	 * Ends the current run, so the next qualifying row starts a new one.
	 */
	void clean(){
		m_prev_id = null;
		m_prev_ck = null;
		cnt = 0;
	}
	
	/**
	 * Returns the op id to delete, or null. Example with qualifying rows A to F sharing one key: A
	 * starts a run with cnt 1, B makes cnt 2, C makes cnt 3 and returns B, then clears the key. D
	 * starts a new run, and F returns E, so only B and E are removed.
	 */
	public Long next(
			Long id,
			Long user_id,
			Long file_id, 
			Long ft_id, 
			Long op_datetime, 
			Integer op_type, 
			Long comment_id,
			Long field_def_id
			){
		Long res = null;
		// A repeated id means the update changed several fields and appears once per field row;
		// such rows break the run, as do comments and non-update operations.
		boolean goodRecord = 
			TFUtils.equals(op_type, TransactionData.OP_TYPE.UPDATE.ordinal()) &&
			comment_id == null &&
			field_def_id != null &&
			!TFUtils.equals(m_prev_id, id)
			;
		
		if (!goodRecord){
			clean();
			return res;
		}
		
		CompressorKey next_ck = new CompressorKey(
			user_id,
			file_id, 
			ft_id, 
			field_def_id
		);
		
		if (TFUtils.equals(m_prev_ck, next_ck)){
			++cnt;
			if (cnt > 2){
				res = m_prev_id;
				clean();
			}
			m_prev_id = id;
		}else{
			cnt = 1;
			m_prev_id = id;
			m_prev_ck = next_ck;
		}
		
		return res;
	}

	/**
	 * Identifies a run by user, file, filetype and field; equals compares all four with nulls
	 * equal to nulls, as the run check in next needs.
	 */
	public static class CompressorKey{
		
		final Long user_id; 
		
		final Long file_id; 
		
		final Long ft_id; 
		
		final Long field_def_id;
		
		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((field_def_id == null) ? 0 : field_def_id.hashCode());
			result = prime * result
					+ ((file_id == null) ? 0 : file_id.hashCode());
			result = prime * result + ((ft_id == null) ? 0 : ft_id.hashCode());
			result = prime * result
					+ ((user_id == null) ? 0 : user_id.hashCode());
			return result;
		}



		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CompressorKey other = (CompressorKey) obj;
			if (field_def_id == null) {
				if (other.field_def_id != null)
					return false;
			} else if (!field_def_id.equals(other.field_def_id))
				return false;
			if (file_id == null) {
				if (other.file_id != null)
					return false;
			} else if (!file_id.equals(other.file_id))
				return false;
			if (ft_id == null) {
				if (other.ft_id != null)
					return false;
			} else if (!ft_id.equals(other.ft_id))
				return false;
			if (user_id == null) {
				if (other.user_id != null)
					return false;
			} else if (!user_id.equals(other.user_id))
				return false;
			return true;
		}



		public CompressorKey(
				Long user_id, 
				Long file_id, 
				Long ft_id, 
				Long field_def_id) {
			this.user_id = user_id;
			this.file_id = file_id;
			this.ft_id = ft_id;
			this.field_def_id = field_def_id;
		}
	}
}

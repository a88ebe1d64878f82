/*
 * Extension point that holds PKEPNotification extensions and creates a row processor for each
 * changed row.
 */
package com.evtanix.n10n;

import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;

public class PKEPNotifications extends PKExtensionPoint {

    public PKEPNotifications() {
		setExtensionClass(PKEPNotification.class);
		setSingleExtensionInstances(false);
    }
	
	/**
	 * Returns null for a row missing its id, parent id or filetype id, for a transaction without
	 * an author, for an unchanged row, and for a row the transaction marks as a comment linked to
	 * an update. With checkRowContext set, it also needs a non-null row context. init runs last,
	 * only after every check passes.
	 */
	protected N10nRowProcessor createRowProcessor(TransactionData td, TransactionData.Row row, boolean checkRowContext) {
		if(null == row)
			return null;
		if(null == td)
			return null;
		if(null == row.getRowId())
			return null;
		if(null == row.getParentId())
			return null;
		if(null == row.getFiletypeId())
			return null;
		if(null == td.getAuthor())
			return null;
		if(!row.isChanged())
			return null;
		if(td.isCommentLinkedToUpdate(row.getRowId()))
			return null;
		N10nRowProcessor rp = new N10nRowProcessor(this, td, row);
		if(checkRowContext && null == rp.getRowContext())
			return null;
		rp.init();
		return rp;
	}
	
	public N10nRowProcessor createRowProcessor(TransactionData td, TransactionData.Row row) {
		return createRowProcessor(td,row,true);
	}
	
	protected N10nRowProcessor createRowProcessorForTest(TransactionData td, TransactionData.Row row) {
		return createRowProcessor(td,row,false);
	}

}

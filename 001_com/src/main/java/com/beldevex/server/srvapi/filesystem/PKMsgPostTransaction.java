/*
 * Message wrapping one TransactionData reference, set once in the constructor and returned
 * unchanged by its getter, with no other state.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.TransactionData;

public class PKMsgPostTransaction {

	private final TransactionData m_transactionData;

	public PKMsgPostTransaction(TransactionData transactionData) {
		m_transactionData = transactionData;
	}

	public TransactionData getTransactionData() {
		return m_transactionData;
	}
}

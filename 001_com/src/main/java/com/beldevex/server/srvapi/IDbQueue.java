package com.beldevex.server.srvapi;

import java.io.Serializable;

/**
 * A persistent FIFO queue in the database.
 */
public interface IDbQueue {
	void put(Serializable item);

	/** Item at position idx from the head, or null. */
	Object peek(int idx);

	/** Removes the item at position idx from the head. */
	void remove(int idx);

	/** Removes all items. */
	void clean();
}

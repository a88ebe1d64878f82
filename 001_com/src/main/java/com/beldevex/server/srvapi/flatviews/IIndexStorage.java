package com.beldevex.server.srvapi.flatviews;

import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * Collaborates with index writer. Index storage exists until invalidate.
 *
 */
public interface IIndexStorage {
	/**
	 * Adds document to index
	 */
	void addDocument(long indexId, Document doc);
	/**
	 * 
	 * @param indexId
	 * @param doc
	 * @param waitForCommit may be ignored
	 */
	void addDocument(long indexId, Document doc, boolean waitForCommit);
	/**
	 * Updates document on index
	 */
	void updateDocument(long indexId, Document doc, Term term);
	/**
	 * Key name and value form of the Term overload above.
	 */
	void updateDocument(long indexId, Document doc, String keyName, String keyValue);
	/**
	 * Deletes documents from index
	 */
	void deleteDocuments(long indexId, Term term);
	void deleteDocuments(long indexId, String keyName, String keyValue);
	/**
	 * Deletes every document the query matches, not only the one matching a key.
	 */
	void deleteDocuments(long indexId, Query query);
	/**
	 * Removes index
	 */
	void dropIdx(long indexId);
	/**
	 * 
	 * @param doc
	 * @return null if document does not exist
	 */
	Document document(int doc);
	/**
	 * Looks up by key within one index, unlike document(int), which takes no index id.
	 */
	Document document(long indexId, String keyName, String keyValue);
	/**
	 * n caps the number of hits returned, in sort order.
	 */
	TopDocs search(long indexId, Query query, int n, Sort sort);
	TopDocs search(long indexId, Query query, Filter filter, int n, Sort sort);
	/**
	 * Flushes all saved data to persistent storage. Used before transactional pause of
	 * message processing tread
	 */
	void flush();
	/**
	 * Ends the storage's life; per the interface note it does not exist afterwards.
	 */
	void invalidateStorage();
	int numDocs(long instanceId);
	
	/**
	 * @return a collection with modified indexes
	 */
	Set<Long> getModifiedIndexes();
}

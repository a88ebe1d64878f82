/*
 * Keeps one Lucene index on disk under the base directory and shares it among many logical
 * indexes, tagging each document with a tf_idx_id term that holds its long id as decimal text.
 * Writes go through a lazily opened IndexWriter. Reads go through a reader and searcher that are
 * opened together and dropped on every flush, so the next read sees committed changes. Ids written
 * since the last flush are kept in m_modifiedTables, and a read of such an id flushes first. On
 * failure the writer and reader are closed so the next call reopens them.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import static com.beldevex.utils.ApiAlgs.closeProfItem;
import static com.beldevex.utils.ApiAlgs.getLog;
import static com.beldevex.utils.ApiAlgs.getProfItem;
import static com.beldevex.utils.ApiAlgs.rethrowException;

import com.beldevex.server.plugins.kernel.services.Service;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.IFinitable;
import com.beldevex.utils.IProfilerStack;
import com.beldevex.utils.TFUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriter.MaxFieldLength;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

public class IndexStorage implements IIndexStorage, IFinitable {

    /**
     * Added to every written document to tell logical indexes apart; it is neither stored nor
     * analyzed, so only an exact TermQuery on the decimal id matches it.
     */
    public static final String idxIdName = "tf_idx_id";

	enum TextLanguage{EN, RU};

	/**
	 * Ids changed by addDocument (when not pended) or deleteDocuments since the last flush; flush
	 * clears it after a successful commit, and dropIdx does not add to it.
	 */
	Set<Long> m_modifiedTables = new HashSet<Long>();

    protected IndexWriter m_writer;
    /**
     * m_reader and m_searcher are created together in getReader and cleared together in
     * finitReader.
     */
    protected IndexReader m_reader;
    protected IndexSearcher m_searcher;
	private final File m_baseDir;

    /**
     * Closes the searcher before the reader it wraps and nulls both, so the next getReader or
     * getSearcher opens a reader on the latest commit.
     */
    synchronized void finitReader(){
        if(null != m_searcher){
            try {
                m_searcher.close();
            } catch (Exception e) {
                rethrowException(e);
            }
            m_searcher = null;
        }
    	if (null != m_reader) {
        	try {
				m_reader.close();
			} catch (Exception e) {
				rethrowException(e);
			}
    		m_reader = null;
    	}
    }


    /**
     * When no searcher exists, getReader opens one alongside the reader, so the return that
     * follows yields it.
     */
    public synchronized IndexSearcher getSearcher(){
        if(null == m_searcher){
            getReader();
            return m_searcher;
        }
        return m_searcher;
    }

    public synchronized IndexReader getReader(){
        Service.lockTermination();
        // Thread.interrupted clears the flag while the index files are opened, and the finally
        // block sets it again, so the caller still sees the interrupt.
        boolean wasInterrupted = Thread.interrupted();
        try {
            if(null == m_reader){
                try {
                    // A reader sees the index as of its last commit, so writer changes stay
                    // invisible until flush drops this reader and a new one is opened here.
                    IndexReader tmp_reader = IndexReader.open(FSDirectory.open(getIndexDir()));
                    m_searcher = new IndexSearcher(tmp_reader);
                    m_reader = tmp_reader;
                } catch (Exception e) {
                    rethrowException(e);
                }
            }
            return m_reader;
        } finally {
            if (wasInterrupted) Thread.currentThread().interrupt();
            Service.unlockTermination();
        }
    }


    @Override
	public synchronized Document document(int doc) {
		try {
			return getReader().document(doc);
		} catch (Exception e) {
			closeIndex();
			rethrowException(e);
		}
		return null;
	}

	/**
	 * For example, id 42 becomes "42", the exact text written to and matched against tf_idx_id.
	 */
	public static String getStrIdxId(long id) {
    	return Long.toString(id);
    }



    /**
     * Keeps reads of an id consistent with its pending writes: if idxId changed since the last
     * flush, everything is committed and the reader reopened.
     */
    void checkFlush(long idxId) {
    	if(m_modifiedTables.contains(idxId)){
    		flush();
    	}
    }



    @Override
	public synchronized TopDocs search(long idxId, Query query, Filter filter, int n, Sort sort){
        Service.lockTermination();
        boolean wasInterrupted = Thread.interrupted();
        try {
            IProfilerStack.PSI psi = getProfItem("flatviews", "search");
            try {
                checkFlush(idxId);

                BooleanQuery bq = new BooleanQuery();
                bq.add(new TermQuery(new Term(IndexStorage.idxIdName, getStrIdxId(idxId))), Occur.MUST);
                bq.add(query, Occur.MUST);
                try {
                    // A null sort, or one with no sort fields, uses the relevance-ranked overload.
                    if (null == sort
            				|| null == sort.getSort()
            				|| sort.getSort().length == 0
            				)
            			return getSearcher().search(bq, filter, n);

                    return getSearcher().search(bq, filter, n, sort);
                } catch (Exception e) {
                    // Closing drops both writer and reader so the next call reopens them from
                    // disk.
                    closeIndex();
                    rethrowException(e);
                }
                return null;
            } finally {
                closeProfItem(psi);
            }
        } finally {
            if (wasInterrupted) Thread.currentThread().interrupt();
            Service.unlockTermination();
        }
    }

    @Override
    public synchronized TopDocs search(long idxId, Query query, int n, Sort sort){
        return search(idxId, query, null, n, sort);
    }

    protected void saveVersion() {
        // Replaces the version marker: every document under the reserved id is deleted, then one
        // document with version=1 is added.
        dropIdx(ReservedKeys.IDX_VERSION.getKey());
        Document doc = new Document();
        doc.add(new Field("version", "1", Store.YES, Index.NOT_ANALYZED));
        addDocument(ReservedKeys.IDX_VERSION.getKey(), doc);
    }

    /**
     * On first use, this opens the writer, then writes and commits the version marker. If that
     * fails, the index is closed, m_writer is reset to null and the error propagates; the next call tries again. bCreate
     * only matters when no writer is open yet.
     */
    protected IndexWriter getWriter(boolean bCreate)  {
        if(null == m_writer){
            m_writer = getWriter_internalWithDancing(new StandardAnalyzer(Version.LUCENE_30), bCreate);
            try {
                // m_writer is already assigned here, so the getWriter calls inside saveVersion and
                // flush reuse it instead of opening another writer.
                saveVersion();
                flush();
            } catch (RuntimeException e) {
                closeIndex();
                throw e;
            }
        }
        return m_writer;
    }

    protected IndexWriter getWriter()  {
    	return getWriter(false);
    }


	void registerModifiedTable(long idxId) {
    	m_modifiedTables.add(idxId);
	}

	@Override
	public synchronized void addDocument(long idxId, Document doc, boolean pended) {
		doc.removeField(idxIdName);
		doc.add(new Field(idxIdName, getStrIdxId(idxId), Store.NO, Index.NOT_ANALYZED));
		try {
			writerAddDocument(getWriter(), doc);
		} catch (RuntimeException e) {
			closeIndex();
			throw e;
		}
		if(!pended){
			registerModifiedTable(idxId);
		}
	}

	@Override
	public synchronized void addDocument(long idxId, Document doc){
		addDocument(idxId, doc, false);
	}

    @Override
	public synchronized void deleteDocuments(long idxId, Query query) {
    	BooleanQuery bq = new BooleanQuery();
        bq.add(new TermQuery(new Term(IndexStorage.idxIdName, getStrIdxId(idxId))), Occur.MUST);
        bq.add(query, Occur.MUST);
        try {
        	writerDeleteDocuments(getWriter(), bq);
		} catch (RuntimeException e) {
			closeIndex();
			throw e;
		}
		registerModifiedTable(idxId);
	}

    @Override
	public synchronized void deleteDocuments(long idxId, Term term) {
        deleteDocuments(idxId, new TermQuery(term));
	}

    @Override
	public synchronized void deleteDocuments(long idxId, String keyName, String keyValue) {
		deleteDocuments(idxId, new Term(keyName, keyValue));
	}

    @Override
	public synchronized void updateDocument(long idxId, Document doc, Term term) {
    	deleteDocuments(idxId, term);
		addDocument(idxId, doc);
	}

	@Override
	public synchronized void updateDocument(long idxId, Document doc, String keyName, String keyValue) {
		updateDocument(idxId, doc, new Term(keyName, keyValue));
	}

    /**
     * Nothing is opened here; init or the first read or write opens the index.
     */
    public IndexStorage(File baseDir) {
		m_baseDir = baseDir;
	}

    public void init(){
        // The writer is opened first so that the index exists and the version marker is committed
        // before the reader opens it.
        getWriter();
        getReader();
    }

    @Override
	public synchronized void dropIdx(long idxId) {
        // Deletes every document of idxId without recording the id as modified.
        writerDeleteDocuments(getWriter(), new Term(IndexStorage.idxIdName, getStrIdxId(idxId)));
    }

    IndexWriter getWriter_internal(Analyzer analyzer, boolean bCreate) {
        IndexWriter.MaxFieldLength mfl = MaxFieldLength.UNLIMITED;
        IndexWriter res = null;
        try {
            // bCreate true makes Lucene create a new index, replacing any existing one;
            // MaxFieldLength.UNLIMITED keeps every token of long fields.
            res = new IndexWriter(FSDirectory.open(getIndexDir()), analyzer, bCreate, mfl);
        } catch (Exception e) {
            rethrowException(e);
        }
        return res;
    }

	File getIndexDir() {
		return new File(m_baseDir, "idx");
	}

	protected File getTfCreatedMark(){
		return new File(m_baseDir, "tf_idx_created");
	}

    // Forces index creation when the marker file is missing and retries once after unlocking a stale lock
    IndexWriter getWriter_internalWithDancing(Analyzer analyzer, boolean bCreate) {
		File tfCreated = getTfCreatedMark();
		// Without the marker file the directory is treated as uninitialised and a new index is
		// created, whatever the caller passed.
		if(!tfCreated.exists())
			bCreate = true;

        IndexWriter res = null;

        try {
        	res = getWriter_internal(analyzer,bCreate);
        } catch (RuntimeException e) {
        	// Only a lock failure is retried: the directory lock is removed with
        	// IndexWriter.unlock and one more open is tried. Any other error, or a failure of the
        	// retry, propagates.
        	if(! (e.getCause() instanceof LockObtainFailedException ))
				throw e;
			try {
				getLog(this).warn("Unlocking directory for " + getIndexDir());
				FSDirectory fsd = FSDirectory.open(getIndexDir());
                IndexWriter.unlock(fsd);
                res = getWriter_internal(analyzer,bCreate);
			} catch (Exception unlockException) {
				rethrowException(unlockException);
			}
        }
        try {
			// The marker is written again after a successful open, so later opens reuse the
			// existing index unless bCreate is passed.
			tfCreated.delete();
			tfCreated.createNewFile();
		} catch (Exception e) {
			rethrowException(e);
		}
		return res;
    }

    @Override
    public synchronized void flush(){
        try {
        	getWriter().commit();

        	finitReader();

        	m_modifiedTables.clear();
		} catch (Exception e) {
			closeIndex();
			rethrowException(e);
		}
    }

	@Override
	public synchronized void finit() {
		// Flushes first so pending writes are committed; errors while closing the writer or reader
		// are only logged.
		flush();
		try {
			getWriter().close();
		} catch (Throwable e) {
			getLog(this).error("Writer close problem", e);
		}
		try {
			finitReader();
		} catch (Throwable e) {
			getLog(this).error("Reader close problem", e);
		}
	}

	@Override
	public synchronized Set<Long> getModifiedIndexes() {
		// Returns the set itself, not a copy, so flush clears what the caller holds.
		return m_modifiedTables;
	}

	/**
	 * Writer close errors are only logged so the reader is still closed; m_writer is nulled either
	 * way, so getWriter opens a fresh writer.
	 */
	void closeIndex() {
		if(null != m_writer){
			try {
				m_writer.close();
			} catch (Throwable t) {
				getLog(this).error(t);
			}
			m_writer = null;
		}
		finitReader();
	}

	@Override
	public synchronized void invalidateStorage() {
		try {
			closeIndex();
		} catch (Throwable t) {}
		try {
			TFUtils.delTree(m_baseDir, false);
		} catch (Throwable t) {}
		getWriter(true);
	}

	@Override
	public synchronized int numDocs(long idxId) {
		checkFlush(idxId);
    	TermQuery tq = new TermQuery(
    			new Term(IndexStorage.idxIdName, getStrIdxId(idxId)));
    	try {
			return getSearcher().search(tq, null, 1).totalHits;
		} catch (Exception e) {
			rethrowException(e);
			return 0;
		}
	}

    @Override
    public synchronized Document document(long idxId, String keyName, String keyValue) {
    	checkFlush(idxId);
    	BooleanQuery bq = new BooleanQuery();
    	bq.add(new TermQuery(new Term(IndexStorage.idxIdName, getStrIdxId(idxId))), Occur.MUST);
    	bq.add(new TermQuery(new Term(keyName, keyValue)), Occur.MUST);
        TopDocs docs = search(idxId, bq, 1, new Sort());
        if(docs.totalHits > 0){
            return document(docs.scoreDocs[0].doc);
        }
        return null; //null if not found
    }

    /**
     * Picks the analyzer per document from its TFile name and descr fields: the Russian analyzer
     * if either contains a character from RUSIAN_SIMBOLS, the standard one otherwise.
     */
    public static void writerAddDocument(IndexWriter writer, Document doc) {
    	Service.lockTermination();
        boolean wasInterrupted = Thread.interrupted();
        try {
	        Analyzer analyzer = getAnalyzerByText(doc.get(TFile.name.getName())
				, doc.get(TFile.descr.getName())
				);

			try {
				writer.addDocument(doc, analyzer);
			} catch (Exception e) {
				rethrowException(e);
			}
			if (wasInterrupted) Thread.currentThread().interrupt();
        } finally {
        	Service.unlockTermination();
        }
    }
    /**
     * Unlike writerAddDocument, this leaves analysis to the writer's default analyzer.
     */
    public static void writerUpdateDocument(IndexWriter writer, Term term, Document doc) {
    	Service.lockTermination();
        boolean wasInterrupted = Thread.interrupted();
        try {
            try {
                writer.updateDocument(term, doc);
            } catch (Exception e) {
                rethrowException(e);
            }
            if (wasInterrupted) Thread.currentThread().interrupt();
        } finally {
            Service.unlockTermination();
        }
    }

    /**
     * Same lock and interrupt handling as writerAddDocument, around a delete by query.
     */
    public static void writerDeleteDocuments(IndexWriter writer, Query q) {
    	Service.lockTermination();
    	boolean wasInterrupted = Thread.interrupted();
    	try {
    		try {
    			writer.deleteDocuments(q);
    		} catch (Exception e) {
    			rethrowException(e);
    		}
    		if (wasInterrupted) Thread.currentThread().interrupt();
    	} finally {
    		Service.unlockTermination();
    	}
    }

    public static void writerDeleteDocuments(IndexWriter writer, Term term) {
    	Service.lockTermination();
    	boolean wasInterrupted = Thread.interrupted();
    	try {
    		try {
    			writer.deleteDocuments(term);
    		} catch (Exception e) {
    			rethrowException(e);
    		}
    		if (wasInterrupted) Thread.currentThread().interrupt();
    	} finally {
    		Service.unlockTermination();
    	}
    }

    public static void writerClose(IndexWriter writer) {
    	Service.lockTermination();
    	boolean wasInterrupted = Thread.interrupted();
    	try {
    		try {
    			writer.close();
    		} catch (Exception e) {
    			rethrowException(e);
    		}
    		if (wasInterrupted) Thread.currentThread().interrupt();
    	} finally {
    		Service.unlockTermination();
    	}
    }

    public static void writerCommit(IndexWriter writer) {
    	Service.lockTermination();
    	boolean wasInterrupted = Thread.interrupted();
    	try {
    		try {
    			writer.commit();
    		} catch (Exception e) {
    			rethrowException(e);
    		}
    		if (wasInterrupted) Thread.currentThread().interrupt();
    	} finally {
    		Service.unlockTermination();
    	}
    }

    /**
     * Characters that mark text for Russian analysis; the static block adds each one and its
     * upper-case form to RUSIAN_SIMBOLS.
     */
    final static String RUSIAN_SIMBOLSstr = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
	static final HashSet<Character> RUSIAN_SIMBOLS = new HashSet<Character>();

	/**
	 * One analyzer instance of each kind is shared by all documents.
	 */
	static final RussianAnalyzer RUSSIAN_ANALYZER;
	static final StandardAnalyzer STANDARD_ANALYZER;

    static{
        for (int i = 0; i < RUSIAN_SIMBOLSstr.length(); i++) {
			char ch = RUSIAN_SIMBOLSstr.charAt(i);
			RUSIAN_SIMBOLS.add(ch);
			RUSIAN_SIMBOLS.add(Character.toUpperCase(ch));
		}
        RUSSIAN_ANALYZER = new RussianAnalyzer(Version.LUCENE_30);
        STANDARD_ANALYZER = new StandardAnalyzer(Version.LUCENE_30);
    }

    /**
     * Returns RU at the first character found in RUSIAN_SIMBOLS. Null, empty or unmatched text
     * gives EN; one matching character among many Latin ones is enough for RU.
     */
    public static TextLanguage selectTextLanguage(String txt){
		if(null != txt){
    		for (int i = 0; i < txt.length(); i++) {
				if(RUSIAN_SIMBOLS.contains(txt.charAt(i))){
					return TextLanguage.RU;
				}
			}
    	}
    	return TextLanguage.EN;
    }

	public static Analyzer getAnalyzerByText(String text) {
		return (TextLanguage.RU.equals(selectTextLanguage(text)))
				? RUSSIAN_ANALYZER
	            : STANDARD_ANALYZER
	            ;
	}
	/**
	 * text2 is checked only when text1 gives EN; a null value counts as EN.
	 */
	public static Analyzer getAnalyzerByText(String text1, String text2) {
		return (TextLanguage.RU.equals(selectTextLanguage(text1)))
				? RUSSIAN_ANALYZER
	            :(TextLanguage.RU.equals(selectTextLanguage(text2)))
	            ? RUSSIAN_ANALYZER
	            : STANDARD_ANALYZER
	            ;
	}
}

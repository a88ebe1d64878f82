/*
 * Filters a ranked Lucene hit list down to the hits the current user may see. ElementsIter turns
 * each ScoreDoc into a FilterElement carrying its document number, file id and stored Document.
 * filterResult pushes each element through a Pipe of filters that can raise a stop flag, ending in
 * a ResultBuffer capped at maxDocs. The public methods differ only in how they build the pipe: by
 * one top file, by a list of allowed parents with per-parent user levels, or by secret level
 * alone. Survivors come back as new ScoreDocs in their original order, each with score 1.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IParents;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.pipe.IPipeElementFeedback;
import com.beldevex.utils.pipe.IPushElement;
import com.beldevex.utils.pipe.Pipe;
import com.beldevex.utils.pipe.PipeElementFeedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;

public class SearchHelper {

	/**
	 * Last stage of every pipe built here: keeps the first sz elements that reach it and raises
	 * the stop flag for each later one, so with sz 0 the result is always empty.
	 */
	public static class ResultBuffer implements IPushElement {

		private int m_sz;

		private ArrayList<Object> m_result;

		public ResultBuffer(int sz) {
			m_sz = sz;
			m_result = new ArrayList<Object>();
		}

		@Override
		public void push(Object data, IPipeElementFeedback fb) {
			if (m_result.size() >= m_sz) {
				fb.setStopped(true);
				return;
			}
			m_result.add(data);
		}

		public List<Object> getResult() {
			return m_result;
		}
	}

	/**
	 * Mutable carrier passed between filters; InnerTypesFilter may overwrite doc and fileId, while
	 * m_document keeps the Document loaded for the original hit.
	 */
	static class FilterElement {

		private long m_fileId;

		private int m_doc;
		
		Document m_document;
		
		public Document getDocument() {
			return m_document;
		}
		
		public void setDocument(Document document) {
			m_document = document;
		}

		public long getFileId() {
			return m_fileId;
		}

		public void setFileId(long fileId) {
			this.m_fileId = fileId;
		}

		public int getDoc() {
			return m_doc;
		}

		public void setDoc(int doc) {
			this.m_doc = doc;
		}
	}

	/**
	 * Keeps a hit only when m_peakId is in the file's direct parents array; Arrays.binarySearch
	 * needs that array sorted ascending and returns a negative index when the id is absent, which
	 * raises the stop flag.
	 */
	static class ParentFilter implements IPushElement {

		private long m_peakId;

		public ParentFilter(long peakId) {
			m_peakId = peakId;
		}

		@Override
		public void push(Object ele, IPipeElementFeedback fb) {
			FilterElement element = (FilterElement) ele;

			IParents parents = Helper.getTCItem(element.getFileId(), IParents.class);
			fb.setStopped(-1 >= Arrays.binarySearch(parents.getDirectParents(), m_peakId));

		}

	}

	/**
	 * Accepts a file whose direct parents contain any of the peak ids, and hands the user's access
	 * level for the first matching peak to the shared SecretLevelFilter, which therefore has to
	 * come after this filter in the pipe.
	 */
	static class ParentsFilter implements IPushElement {

		private long[] m_peakIds;
		
		private SecretLevelFilter m_slFilter;
		
		/**
		 * Lazy cache parallel to m_peakIds: slot i holds the current user's level for peak i, null
		 * until first needed, then reused for later hits.
		 */
		private Integer[] m_userSLs;
		
		public ParentsFilter(long[] peakIds, SecretLevelFilter slFilter) {
			m_peakIds = peakIds;
			m_slFilter = slFilter;
			m_userSLs = new Integer[peakIds.length];
		}

		@Override
		public void push(Object ele, IPipeElementFeedback fb) {
			FilterElement element = (FilterElement) ele;

			IParents parents = Helper.getTCItem(element.getFileId(), IParents.class);
			boolean bStoped = true;
			int iParent = 0;
			for (long peakId:m_peakIds) {
				// iParent counts only skipped peaks, so on a match it equals that peak's position
				// in m_peakIds and indexes m_userSLs correctly.
				if (0 > Arrays.binarySearch(parents.getDirectParents(), peakId)) {
					iParent++;
					continue;
				}
				
				bStoped = false;
				Integer usl = m_userSLs[iParent];
				if (null== usl) {
					usl = Helper.getTCItem(peakId, IActualUserAccessLevel.class)
									.getValue(SrvApiAlgs.getICurrentUser().getCurrentUserSID());
					m_userSLs[iParent] = usl;
				}
				// the secret level filter must use the level of the matched peak
				m_slFilter.setUserSL(usl);
				break;
			}
			// Stays true when no peak matched, rejecting the hit.
			fb.setStopped(bStoped);

		}

	}

	/**
	 * Reads parent_id and secret_level from the hit's stored Document and lets
	 * IActualFileSecretLevel combine them into the effective level. The hit is rejected when that
	 * level exceeds the user level; equal levels pass, so user level 2 keeps a file of level 2 and
	 * stops one of level 3.
	 */
	static class SecretLevelFilter implements IPushElement {

		private int m_userSL;
		
		private StorageFlatViewDef.FVFDef m_parentIdDef;
		private StorageFlatViewDef.FVFDef m_fileSLDef;

		public SecretLevelFilter(int userSL, StorageFlatViewDef.FVFDef parentIdDef, StorageFlatViewDef.FVFDef fileSLDef) {
			m_userSL = userSL;
			ApiAlgs.assertNotNull(parentIdDef, "");
			ApiAlgs.assertNotNull(fileSLDef, "");
			m_parentIdDef = parentIdDef;
			m_fileSLDef = fileSLDef;
		}
		
		@Override
		public void push(Object ele, IPipeElementFeedback fb) {
			FilterElement element = (FilterElement) ele;
			ApiAlgs.assertNotNull(ele, "");

			// Both fields must be present in the Document; a missing value deserializes to null
			// and the longValue or intValue call then throws.
			long parentId = ((Number)m_parentIdDef.deserialize(element.getDocument())).longValue();
			int fileSL = ((Number)m_fileSLDef.deserialize(element.getDocument())).intValue();
			
			int actualFileSL = IActualFileSecretLevel.Helper.actualFileSecretLevel(parentId, fileSL);
			
			fb.setStopped(actualFileSL > m_userSL);
		}
	
		/**
		 * Called by ParentsFilter before each hit reaches this stage, replacing the level given to
		 * the constructor.
		 */
		void setUserSL(int userSL) {
			m_userSL = userSL;
		}

	}

	/**
	 * Makes each file appear at most once. A hit whose filetype extends FTFile is replaced by its
	 * parent's document when the parent is indexed. m_operated records every file id already let
	 * through, so a repeated id is stopped.
	 */
	static class InnerTypesFilter implements IPushElement {

		private IStrgGetter m_typeId;
		
		private HashSet<Long> m_operated;

		public InnerTypesFilter(IStrgGetter typeId) {
			m_typeId = typeId;
			m_operated = new HashSet<Long>();
		}
		
		@Override
		public void push(Object ele, IPipeElementFeedback fb) {
			FilterElement e = (FilterElement) ele;
			String ft = m_typeId.getFiletypeByDoc(e.getDoc());
			IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			String extendee = meta.getFiletype(ft).getExtendeeName();
			// Example: two inner hits under an indexed parent 7; the first is rewritten to the
			// document of 7 and 7 is recorded, the second finds 7 in m_operated and is stopped, as
			// is any inner hit under 7 after 7 itself passed.
			if (FTFile.class.getName().equals(extendee)) {
				long parentId = m_typeId.getParentIdByDoc(e.getDoc());
				if (m_operated.contains(parentId)) {
					fb.setStopped(true);
				} else {
					Integer parentDoc = m_typeId.getDocByFileId(parentId);
					if (null !=parentDoc) {
						e.setDoc(parentDoc);
						e.setFileId(parentId);
					} else {
						if (m_operated.contains(e.getFileId()))
							fb.setStopped(true);
						else
							m_operated.add(e.getFileId());
					}
					m_operated.add(e.getFileId());
				}
			} else {
				if (m_operated.contains(e.getFileId())) {
					fb.setStopped(true);
				} else {
					m_operated.add(e.getFileId());
				}
			}
		}

	}

	/**
	 * Walks the raw hits in rank order, loading the file id and stored Document for each only when
	 * next is called; scores are not carried over.
	 */
	static class ElementsIter implements Iterator<FilterElement>{
		int idx = 0;
		private ScoreDoc[] m_docs;
		private IStrgGetter m_strg;

		public ElementsIter(ScoreDoc[] docs, IStrgGetter strg) {
			m_docs = docs;
			m_strg = strg;
		}

		@Override
		public boolean hasNext() {
			return idx < m_docs.length;
		}

		@Override
		public FilterElement next() {
			FilterElement res = new FilterElement();
			int ndoc = m_docs[idx].doc;
			res.setDoc(ndoc);
			res.setFileId(m_strg.getFileIdByDoc(ndoc));
			res.setDocument(m_strg.getDocument(ndoc));
			idx++;
			return res;
		}

		@Override
		public void remove() {
		}


	}

	/**
	 * Lookups against the index being filtered; getDocByFileId returns null when the file has no
	 * document there, which InnerTypesFilter relies on.
	 */
	public interface IStrgGetter {

		long getFileIdByDoc(int doc);

		String getFiletypeByDoc(int doc);

		long getParentIdByDoc(int doc);

		Integer getDocByFileId(long fileId);

		StorageFlatViewDef.FVFDef getFVFDef(String fdefName);

		Document getDocument(int doc);

	}

	/**
	 * Pipe order is parent check, secret level, optional inner-file collapse, then the buffer, so
	 * maxDocs counts only hits that passed every earlier stage.
	 */
	public ScoreDoc[] scoreDocFilter(ScoreDoc[] rawResult, IStrgGetter strg,
			long topFile, int secretLevel,
			int maxDocs, boolean bFilterInnerFiles) {

		Pipe pipe = new Pipe();
		pipe.addPushElement(new ParentFilter(topFile));
		pipe.addPushElement(new SecretLevelFilter(secretLevel, strg
				.getFVFDef(TFile.parent_id.getName()), strg
				.getFVFDef(TFile.secret_level.getName())));
		if (bFilterInnerFiles)
			pipe.addPushElement(new InnerTypesFilter(strg));
		ResultBuffer resBuffer = new ResultBuffer(maxDocs);
		pipe.addPushElement(resBuffer);

		return filterResult(new ElementsIter(rawResult, strg), pipe, resBuffer);
	}

	public ScoreDoc[] scoreDocFilterBySecretLevel(ScoreDoc[] rawResult, IStrgGetter strg, int secretLevel,
			int maxDocs) {

		Pipe pipe = new Pipe();
		pipe.addPushElement(new SecretLevelFilter(secretLevel, strg
				.getFVFDef(TFile.parent_id.getName()), strg
				.getFVFDef(TFile.secret_level.getName())));
		ResultBuffer resBuffer = new ResultBuffer(maxDocs);
		pipe.addPushElement(resBuffer);

		return filterResult(new ElementsIter(rawResult, strg), pipe, resBuffer);
	}

	/**
	 * Every raw hit is iterated and its Document loaded even after the buffer fills; only the
	 * buffer's contents become the returned ScoreDocs.
	 */
	private ScoreDoc[] filterResult(Iterator<FilterElement> elements,
			Pipe pipe, ResultBuffer resBuffer) {
		ArrayList<ScoreDoc> res = new ArrayList<ScoreDoc> ();
		PipeElementFeedback fb = new PipeElementFeedback();
		while (elements.hasNext()) {
			// Reset per element so a stop raised for one hit does not carry over to the next.
			fb.setStopped(false);
			FilterElement data = elements.next();
			pipe.push(data, fb);
		}

		for (Object obj:resBuffer.getResult()) {
			FilterElement data = (FilterElement) obj;
			// The original relevance score is replaced by a constant 1.
			ScoreDoc score = new ScoreDoc(data.getDoc(), 1);
			res.add(score);
		}
		
		return res.toArray(new ScoreDoc[res.size()]);
	}

	public ScoreDoc[] scoreDocFilter(ScoreDoc[] rawResult, IStrgGetter strg,
			long[] parents, int maxDocs, boolean bFilterInnerFiles) {
		
		Pipe pipe = new Pipe();
		// Created with level 0 and shared with ParentsFilter, which sets the real level for each
		// hit before this stage sees it.
		SecretLevelFilter slFilter = new SecretLevelFilter(0, strg
				.getFVFDef(TFile.parent_id.getName()), strg
				.getFVFDef(TFile.secret_level.getName()));

		pipe.addPushElement(new ParentsFilter(parents, slFilter));
		pipe.addPushElement(slFilter);
		
		if (bFilterInnerFiles)
			pipe.addPushElement(new InnerTypesFilter(strg));
		ResultBuffer resBuffer = new ResultBuffer(maxDocs);
		pipe.addPushElement(resBuffer);

		return filterResult(new ElementsIter(rawResult, strg), pipe, resBuffer);
	}

}

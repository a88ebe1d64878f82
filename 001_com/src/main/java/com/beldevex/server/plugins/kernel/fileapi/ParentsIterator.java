/*
 * Walks upward from a file node through its parents and yields each node as a FileInfo carrying
 * its collection type. The next parent comes from the optional getter when it supplies a value,
 * otherwise from IGeneral.queryParentsInfo. The walk ends when no parent is found, when a node
 * comes round again, when a node has no parents info, or, with stopOnRoot, right after the root
 * key has been yielded. hasNext computes one step ahead and caches the answer; next clears that
 * cache.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IParentsIteratorParentGetter;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class ParentsIterator implements Iterator<IFileApi.FileInfo> {

	/**
	 * A getter that returns null means "no parent" and ends the walk; a Parent whose value is null
	 * falls back to queryParentsInfo.
	 */
	protected Long queryParent(long node) {

		if(null!=getter) {
			IParentsIteratorParentGetter.Parent p = getter.getParent(node);
			if(null==p)
				return null;
			if(null != p.value)
				return p.value;
		}

		IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(node);
		if(null != pi)
			return pi.getParentFileId();

		return null;
	}

	private final IParentsIteratorParentGetter getter;
	private final boolean stopOnRoot;
	IFileApi.IGeneral m_gen;
	private Long candidate;		
	/**
	 * Holds every visited id, including a start node that was skipped, so reaching any of them
	 * again stops the iteration.
	 */
	List<Long> passedNodes = new ArrayList<Long>();
	/**
	 * Null means the next step has not been computed yet; hasNext fills it and next resets it.
	 */
	Boolean hasNext;
	IFileApi.FileInfo nextResult;
	
	
	public ParentsIterator(long nodeId, boolean includeFirstNode) {
		this(nodeId, includeFirstNode, false, null);
	}

	public ParentsIterator(long nodeId, boolean includeFirstNode,
			boolean stopOnRoot, IParentsIteratorParentGetter getter) {
		this.stopOnRoot = stopOnRoot;
		this.getter = getter;
		m_gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		if(includeFirstNode)
			candidate = nodeId;
		else {
			// Marking the skipped start node as visited ends the walk if the parent chain leads
			// back to it.
			passedNodes.add(nodeId);
			candidate = queryParent(nodeId);
		}
	}

	boolean nextInternal() {
		if(null==candidate)
			return false;
		if(passedNodes.contains(candidate))
			return false;
		IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(candidate);
		if(null==pi) {
			candidate = null;
			return false;
		}
		nextResult = new IFileApi.FileInfo(candidate, pi.getCollectionType());
		passedNodes.add(candidate);
		// The root itself is still yielded; only the query for its parent is skipped.
		if(stopOnRoot && TFUtils.equals(candidate, Long.valueOf(SrvApiConsts.ReservedKeys.KEY_ROOT))) {
			candidate = null;
		} else 
			candidate = queryParent(candidate);

		return true;
	}

	@Override
	public boolean hasNext() {
		if(null == hasNext)
			hasNext  = nextInternal() ;
		return hasNext;
	}

	@Override
	public IFileApi.FileInfo next() {
		if(!hasNext())
			throw new NoSuchElementException();
		hasNext = null;
		return nextResult;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}

/*
 * Gathers the options for a ParentsIterator through chained setters and wraps them in an Iterable.
 * Each iterator() call creates a new ParentsIterator from the field values current at that moment,
 * so options set after build() still affect later iterations, and the Iterable can be walked more
 * than once.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IParentsIteratorBuilder;
import com.beldevex.server.srvapi.filesystem.IParentsIteratorParentGetter;

import java.util.Iterator;

public class ParentsIteratorBuilder implements IParentsIteratorBuilder {

	private boolean includeNodeItself;
	private long node;
	private boolean stopOnRoot;
	private IParentsIteratorParentGetter parentGetter;
	
	/**
	 * Until the setters are called, the walk starts at the node's parent, does not stop at the
	 * root, and uses only queryParentsInfo.
	 */
	public ParentsIteratorBuilder(long node) {
		this.node = node;
	}
	
	@Override
	public Iterable<IFileApi.FileInfo> build() {
		return new Iterable<IFileApi.FileInfo>() {

			@Override
			public Iterator<IFileApi.FileInfo> iterator() {
				return new ParentsIterator(node, includeNodeItself, stopOnRoot, parentGetter);
			}
		};
	}

	@Override
	public IParentsIteratorBuilder includeFirstNode() {
		includeNodeItself = true;
		return this;
	}

	@Override
	public IParentsIteratorBuilder stopOnRoot() {
		stopOnRoot = true;
		return this;
	}
	
	@Override
	public IParentsIteratorBuilder setParentGetter(IParentsIteratorParentGetter getter) {
		parentGetter = getter;
		return this;
	}

}

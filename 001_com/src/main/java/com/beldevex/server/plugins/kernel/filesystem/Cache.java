/*
 * Keeps an access-ordered cache of items keyed by interface class, node id and key, and loads
 * missing items through a factory registered for each interface. getNodeItem takes the shared
 * lock, counts lookups per interface and checks the map. On a miss, loadItem asks the factory for
 * an item through a NodeStub. Unless the item is delegated, loadItem stores it, adds its size and
 * records its key in the FlatStorage node for that id. When the running size passes the maximum,
 * clean evicts from the least recently used end. removeCacheItem and invalidateNode drop entries
 * and keep m_size and the FlatStorage in step.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.ITreeCache.ENodeIsOutOfTree;
import com.beldevex.server.srvapi.ITreeCache.EUnknownClass;
import com.beldevex.server.srvapi.ITreeCache.IItemFactory;
import com.beldevex.server.srvapi.ITreeCache.IParentGetter;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.ITreeCache.ITreeNodeItem;
import com.beldevex.server.srvapi.ITreeCacheRegistration;
import com.beldevex.server.srvapi.ITreeCacheRegistration.EFactoryAlreadyExists;
import com.beldevex.server.srvapi.ITreeCacheRegistration.EParentGetterAlreadyExists;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IProfilerStack.PSI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public class Cache implements IFlatCache, ITreeCacheRegistration{
	
	private final int INITIAL_CAPACITY = 16;
	private final float LOAD_FACTOR = 0.75f;

	/**
	 * Identity of a cached item. Two keys are equal only when the key object, the node id and the
	 * interface class all match, and hashCode sums the same three hashes so it agrees with equals.
	 * m_key is dereferenced directly, so it must be non-null.
	 */
	public static class CacheKey{
		public Object m_key;
		public long m_node;
		public Class m_intf;
		
		public CacheKey(Class intf, long node, Object key) {
			m_intf = intf;
			m_node = node;
			m_key = key;
		}

		public int hashCode(){
			return m_key.hashCode() + ((Long)m_node).hashCode() + m_intf.hashCode();
		}
		public boolean equals(Object obj){
			if(null == obj) return false;
			CacheKey other = (CacheKey) obj;
			return m_key.equals(other.m_key) && m_node == other.m_node && m_intf.equals(other.m_intf);
		}
		public Class getIntf() {
			return m_intf;
		}
		public String toString(){
			return String.format("%d:%s", m_node, m_intf.getSimpleName());
		}
	}
	
    /**
     * Running total of getSize over the items held in m_items; loadItem, clean, removeCacheItem
     * and invalidateNode each adjust it when they add or drop entries.
     */
    private long m_size;
	/**
	 * The true flag makes the map access-ordered: every get moves the entry to the end, so
	 * iteration starts at the least recently used item, which clean relies on.
	 */
	private LinkedHashMap<CacheKey, ITreeNodeItem> m_items = new LinkedHashMap<CacheKey, ITreeCache.ITreeNodeItem>(INITIAL_CAPACITY, LOAD_FACTOR, true);
	private final long m_maxCacheSize;
	private HashMap<Class, IItemFactory> m_factories;
	private Lock m_lock;
    private FlatStorage m_strg;
	
	/**
	 * Lightweight node that carries only an id; item lookups and removals are routed back into the
	 * owning cache with that id, and it reports no parent and zero size.
	 */
	protected static class NodeStub implements ITreeNode{
		protected long m_id;
		protected Cache m_cache;
		public NodeStub(long id, Cache cache){
			m_id = id;
			m_cache = cache;
		}
		
		public void addSize(long size) {
			//for compatibility with ITreeNode interface 
			//nothing to do 
		}
		
		public long getNodeId() {
			return m_id;
		}

		public ITreeNode getParentNode() {
			return null;
		}

		public long getSize() {
			return 0;
		}

		public ITreeNodeItem getNodeItem(Class intf, Object key){
			return m_cache.getNodeItem(m_id, intf, key);
		}

		public void removeCacheItem(Class intf, Object key) {
			m_cache.removeCacheItem(m_id, intf, key);
		}

		public ITreeNodeItem getNodeItem(Class intf) {
			return getNodeItem(intf, null);
		}
		
	}
	
	public Cache(long maxCacheSize, Lock synchObj, FlatStorage strg){
		m_maxCacheSize = maxCacheSize;
		m_factories = new HashMap<Class, IItemFactory>();
		m_lock = synchObj;
        m_strg = strg;
	}
	
	/**
	 * Adds a signed delta; the assertion stops the total from going below zero, e.g. 5 plus -7
	 * fails.
	 */
	public void addSize(long size) {
		long res = m_size + size;
		ApiAlgs.assertTrue(res >= 0, "size");
		m_size = res;
	}

	/**
	 * Builds a new stub on every call and never checks that the id exists.
	 */
	public ITreeNode getNode(long id)throws ENodeIsOutOfTree{
		return new NodeStub(id, this);
	}
	
	public long getSize() {
		return m_size;
	}
	
	/**
	 * Only one factory is allowed per interface; a second registration for the same class throws.
	 */
	public void registerFactory(Class intf, IItemFactory factory) throws EFactoryAlreadyExists {
		if(m_factories.containsKey(intf))
			throw new EFactoryAlreadyExists(intf.getName()); 
		m_factories.put(intf, factory);
	}

	public void registerParentGetter(IParentGetter parentGetter) throws EParentGetterAlreadyExists {
		ApiAlgs.assertTrue(false, "not implemented");
	}
	public IParentGetter getParentGetter() {
		ApiAlgs.assertTrue(false, "not implemented");
		return null;
	}
	
	public ITreeNodeItem getLoadedItem(CacheKey key) {
		return m_items.get(key); 
	}
	
	/**
	 * Called from getNodeItem while the lock is held. Delegated items are returned but not stored,
	 * so each lookup asks the factory again. Example: max 100, m_size 98, new item of size 5 gives
	 * 103, so clean(3) runs and whatever it frees is subtracted. The new item sits at the most
	 * recent end and is evicted last.
	 */
	private ITreeNodeItem loadItem(CacheKey key) {
		IItemFactory factory = m_factories.get(key.m_intf);
		if(null == factory)
			throw new EUnknownClass(key.getIntf().toString());
		ITreeNode stub = getNode(key.m_node);
		ITreeNodeItem item = null; 
		item = factory.getInstance(stub, key.getIntf(), key.m_key);
		if(!item.isDelegated()){
			m_items.put(key, item);
			m_size += item.getSize();
            FlatNode node = m_strg.create(key.m_node);
            node.addItem(key);
			if(m_size > m_maxCacheSize)
				m_size -= clean(m_size - m_maxCacheSize);
		}
		return item;
	}

	protected NodeStub createNodeStub(long id) {
		return new NodeStub(id, this);
	}
	
    static class EDebugErr extends RuntimeException{
        private static final long serialVersionUID = 1L;
        public long m_nodeId;
        public EDebugErr(long nodeId){
            m_nodeId = nodeId;
        }
    }
	
	/**
	 * Walks from the least recently used entry and subtracts each size until the request is
	 * covered or the map runs out, so it can free more than asked: for a request of 3 with sizes 2
	 * then 4, nDel ends at -3 and it returns 6. Each evicted key is also removed from its
	 * FlatNode, and the node is offered to tryRemove.
	 */
	private long clean(long sizeToFree) {
		Iterator<Map.Entry<CacheKey, ITreeCache.ITreeNodeItem>> accessIterator = m_items.entrySet().iterator();
        long nDel = sizeToFree;
        while(nDel > 0 && accessIterator.hasNext()) {
        	Entry<CacheKey, ITreeNodeItem> entry = accessIterator.next();
        	ITreeNodeItem item = entry.getValue();
        	nDel -= item.getSize();
        	CacheKey itemKey = entry.getKey();
            FlatNode node = m_strg.get(itemKey.m_node);
            // Every stored key was recorded in storage by loadItem, so a missing node is reported
            // with its id.
            if(null == node) throw new EDebugErr(itemKey.m_node);
            node.removeItem(itemKey.m_intf, itemKey.m_key);
            m_strg.tryRemove(node);
            accessIterator.remove();
        }
		return sizeToFree - nDel;
	}


	public Lock getLock() {
		return m_lock;
	}

	public Set<Class<?>> getRegisteredInterfaces(){
		// Returns the live key set of the factory map, retyped through an unchecked cast.
		return (Set<Class<?>>) (Set<?>) m_factories.keySet();
	}
	
	/**
	 * Per-interface counters: num counts every lookup, hit counts those served from the map.
	 */
	public static class Hit{
		public int hit;
		public int num;
	}
	HashMap<Class, Hit> m_hits = new HashMap<Class, Hit>();
	@SuppressWarnings("unchecked")
	public HashMap<Class, Hit> getHits(){
		return m_hits;
	}
	
	public ITreeNodeItem getNodeItem(long nodeId, Class intf, Object akey){
		m_lock.lock();
		try{
		Hit hit = m_hits.get(intf);
		if(null == hit){
			hit = new Hit();
			m_hits.put(intf, hit);
		}
		hit.num++;
		
		// A null key becomes DefaultNodeKey, so getNodeItem(intf) and an explicit default key
		// share one entry.
		CacheKey cKey = new CacheKey(intf, nodeId, akey!=null?akey:ITreeNode.DefaultNodeKey); 
		
		ITreeNodeItem res = getLoadedItem(cKey);
		if(null == res){
			// The profiling item wraps only the factory load, not map hits.
			PSI psi = ApiAlgs.getProfItem("Cache", intf.getName());
			try{
				res = loadItem(cKey);
			}finally{
				ApiAlgs.closeProfItem(psi);
			}
		}else{
			hit.hit++;
		}
		return res;
		}finally{
			m_lock.unlock();
		}
	}

	/**
	 * The key is used as given with no default substitution, so an item loaded with a null key is
	 * only found again by passing DefaultNodeKey.
	 */
	public void removeCacheItem(long nodeId, Class intf, Object key) {
		m_lock.lock();
		try{
		CacheKey cacheKey = new CacheKey(intf, nodeId, key);
		ITreeNodeItem item = m_items.remove(cacheKey);
		if(null != item){
			addSize(-item.getSize());
            FlatNode node = getCachedNode(nodeId);
            node.removeItem(intf, key);
            m_strg.tryRemove(node);
		}
		}
		finally{
			m_lock.unlock();
		}
	}

    public void invalidateNode(long id) {
        m_lock.lock();
        try{
            // invalidate hands back the keys recorded for the node; each is removed from the map
            // and its size subtracted, so each must still be present.
            Iterator<CacheKey> keys = m_strg.invalidate(id);
            while(keys.hasNext()){
                addSize(-m_items.remove(keys.next()).getSize());
            }
        }finally{
            m_lock.unlock();
        }
    }

    public FlatNode getCachedNode(long id) {
        return m_strg.get(id);
    }
    
    protected FlatStorage getStorage() {
        return m_strg;
    }

	/**
	 * Runs without the lock and leaves the factories and hit counters in place.
	 */
	public void clear() {
		m_items.clear();
		m_size = 0;
		if(null != m_strg)
			m_strg.clear();
	}
}

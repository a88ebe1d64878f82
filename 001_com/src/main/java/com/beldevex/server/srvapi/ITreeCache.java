package com.beldevex.server.srvapi;

import java.util.concurrent.locks.Lock;

/**
 * An in-memory cache representing object tree hierarchy<br>
 * Each node is associated with object (ex. file) loaded from DB<br>
 * Each item keeps link to some data and some <b>key</b> and can have relate to object in cache or to other place. <br> 
 * We access item by item class and key.
 *
 */
public interface ITreeCache extends IModeRunning {
	
	public class EUnknownClass extends RuntimeException {
		private static final long serialVersionUID = 5780645049280888774L;
		public EUnknownClass(String ite) {
			super(ite);
		}
	}
	
	/**
	 * Interface to delegated method call 
	 *
	 */
	public interface ITreeNodeItem {
		long getSize();
		<T> T getInterface();
		/**
		 * Tells whether getInterface returns a delegating object or directly saved data.
		 */
		boolean isDelegated();
	}
	
	public interface ITreeNode {
		
		/**
		 * The key getNodeItem(Class) uses. As a plain Object it equals only itself, so no
		 * caller-made key can collide with it.
		 */
		static Object DefaultNodeKey = new Object();
		
		/**
		 * @param itemClass class of required item residing in tree element
		 * @param key key of desired item in tree element
		 * @return saved data or unbinded data
		 */
		ITreeNodeItem getNodeItem(Class<?> itemClass, Object key);
		
		/**
		 * Shortcut to getNodeItem(Class<?> itemClass, DefaultKey) where 
		 * @param itemClass
		 * @return saved data or unbinded data
		 */
		ITreeNodeItem getNodeItem(Class<?> itemClass);

		
		/**
		 * @return node id of node containing destination parent node
		 */
		ITreeNode getParentNode();
		
		/**
		 * @return node id wrapped by this node
		 */
		long getNodeId();

		/**
		 * Changes the value getSize reports for this node.
		 */
		void addSize(long size);

		long getSize();

		/**
		 * Takes the same class and key pair that getNodeItem uses.
		 */
		void removeCacheItem(Class<?> cls, Object key);
		
	}



	/**
	 * Interface to get arbitrary data from specified class and arbitrary key
	 *
	 */
	public interface IItemFactory {
		
		/**
		 * Gives delegated or direct saved data instance<br>
		 * getInstance is always creates new instance.<br>
		 * Use {@link ITreeNode#getNodeItem(Class, Object)} to cache result<br> 
		 * @param node parent node
		 * @param itemClass class of required item
		 * @param key key of last item
		 * @return delegator data item
		 */
		ITreeNodeItem getInstance(ITreeNode node, Class<?> itemClass, Object key) throws EUnknownItemKey;

		public class EUnknownItemKey extends RuntimeException {
			private static final long serialVersionUID = 4597902127673954182L;
			public EUnknownItemKey(String msg) {super(msg);	}
		}
	}

	/**
	 * Searches parent in DB
	 * 
	 */
	public interface IParentGetter {
		/**
		 * Loads parent id form DB
		 * @param id object id 
		 * @return object parent id or null if to parent 
		 */
		Long getParentId(long id) throws ENodeIsOutOfTree;
	}
	
	
	
	/**
	 * Declared by getNode and by IParentGetter.getParentId.
	 */
	public static class ENodeIsOutOfTree extends RuntimeException {
		private static final long serialVersionUID = 0L;
		public ENodeIsOutOfTree(String message) {super(message);}
	}
	
	
	/**
	 * Class get access to ITreeNode using id
	 * @param nodeId id of the node
	 * @return node object
	 */
	ITreeNode getNode(long nodeId) throws ENodeIsOutOfTree;
	
	/**
	 * Takes a node id here, whereas ITreeNode.addSize takes a size.
	 */
	void addSize(long nodeId);
	long getSize();
	void invalidateNode(long fileId);
	
	/**
	 * Returns a plain Lock. Callers must pair lock() with unlock(), usually in a finally block.
	 */
	Lock getLock();
	

}

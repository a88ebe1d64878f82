/*
 * Turns a node id into a path by walking parent links from the node up to the top of its chain,
 * then emitting the nodes from the top down. The output is a slash-joined name string when built
 * with a name getter, or a JSON array of per-node objects when built with an object getter. The
 * static factories wire a NodeCache whose parent lookup stops at nodes that a
 * PathTerminatorDetector flags. The path therefore starts at that terminator node, for example the
 * enclosing project.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PathCalculator {
    /**
     * Keys of the map held by each element of a JSON path.
     */
    public static String PATH_ID="id";
    public static String PATH_NAME="name";
    public static String PATH_TYPE="type";
    public static String PATH_KEY="key";


	private INodeGetter m_nodeGetter;
	private INameGetter m_nameGetter;
    private IObjectGetter m_objectGetter;

	public PathCalculator(INodeGetter nodes, INameGetter names) {
		m_nodeGetter = nodes;
		m_nameGetter = names;
	}

    public PathCalculator(INodeGetter nodes, IObjectGetter objects) {
        m_nodeGetter = nodes;
        m_objectGetter = objects;
    }

	/**
	 * Pushing while climbing leaves the top-most ancestor on top of the stack, so popping yields
	 * top-first order: node a with parent b, whose parent is c, gives "c/b/a".
	 */
	public String getPath(long id) {
		INodeGetter.Node node = m_nodeGetter.getNode(id);
		Stack<INodeGetter.Node> nodes = new Stack<INodeGetter.Node>();
		while (null != node){
			nodes.push(node);
			node = node.getParent();
		}
		String res;
		// no nodes or a path that reaches the ground gives an empty path
		if (nodes.isEmpty() || 
				nodes.peek().getId() == SrvApiConsts.ReservedKeys.GROUND.getKey())
			res = (m_objectGetter != null) ? "[]" : "";
		else if (m_objectGetter != null){
		    List strNodes = new ArrayList();
		    while (!nodes.isEmpty()) {
                strNodes.add(m_objectGetter.getObject(nodes.pop().getId()));
		    }
            res = StringSerializer.Object2JSON(strNodes);
		} else {
    		StringBuffer buf = new StringBuffer();
    		while (!nodes.isEmpty()){
    			buf.append(getNodeName(nodes.pop()));
    			buf.append('/');
    		}
    		// Drops the trailing slash; this branch runs only when the stack was non-empty, so the
    		// buffer holds at least one slash.
    		buf.deleteCharAt(buf.length()-1);
    		res = buf.toString();
		}
		return res;
		
	}

	/**
	 * Looks up a node's name only once and stores it in the node; because NodeCache shares node
	 * objects, later paths through the same ancestor reuse the stored name.
	 */
	private String getNodeName(INodeGetter.Node node) {
		String res;
		if (null != node.getData())
			res = node.getData();
		else{
			res = m_nameGetter.getName(node.getId());
			node.setData(res);
		}
		return res;
	}

	/**
	 * Resolves every id with one shared calculator, so cached nodes and names carry across the
	 * list; the result order matches the input order.
	 */
	public static List<String> pathToFirstProject(List<Long> ids) {
		PathCalculator pc = pathToFirstProjectCalc();
		ArrayList<String> res = new ArrayList<String>();
		for(Long id:ids)
			res.add(pc.getPath(id));
		return res;
	}

	public static PathCalculator pathToFirstProjectCalc() {
		return pathToFirstProjectCalcEx(null, null);
	}

    public static PathCalculator pathToFirstProjectCalcEx(Collection<Long> extraIdTerminators, Collection<String> extraTypeTerminators) {
        return pathToFirstProjectCalcJSON(extraIdTerminators, extraTypeTerminators, false);
    }

	/**
	 * Extra terminators are added on top of the detector's defaults, and null collections or null
	 * entries are ignored. The detector is captured by the parent getter, so its state persists
	 * across every getPath call on the returned calculator.
	 */
	public static PathCalculator pathToFirstProjectCalcJSON(Collection<Long> extraIdTerminators, Collection<String> extraTypeTerminators, boolean useJson) {
	    PathTerminatorDetector ptd = new PathTerminatorDetector();
	    if (null != extraIdTerminators){
	        for(Long id:extraIdTerminators){
	            ptd.addIdTerminatorIfNotNull(id);
	        }
	    }
        if (null != extraTypeTerminators){
            for(String type:extraTypeTerminators){
                ptd.addTypeTerminatorIfNotNull(type);
            }
        }
		INodeGetter nodeGetter = new NodeCache(new ITreeCache.IParentGetter() {
			private IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
						
            // Returning null ends the chain, both for nodes without parents info and for
            // terminators, so a terminator node is still the first element of the path.
            public Long getParentId(long idNode) throws ITreeCache.ENodeIsOutOfTree {
				IFileApi.ParentsInfo pi = gen.queryParentsInfo(idNode);
				if (null == pi)
					return null;
                if (null != ptd.detectTerminatorId(idNode, pi.getCollectionType()))
                    return null;
				return pi.getParentFileId();
			}
		});
		
		// The flag picks the output form by choosing which constructor, and so which getter, is
		// used.
		if (!useJson){
	        INameGetter nameGetter = new INameGetter() {
	            private IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
	            
	            public String getName(long id) {
	                return gen.getName(id);
	            }
	        };
	        
	        return new PathCalculator(nodeGetter, nameGetter);
		} else {
		       IObjectGetter objGetter = new IObjectGetter() {
		            private IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		            private IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		            
		            // Builds one map per node: id, type name resolved from the node's collection
		            // type, name and key.
		            public Object getObject(long id) {
		                String name = gen.getName(id);
                        String key = gen.getKey(id);
		                IFileApi.ParentsInfo pi = gen.getParentsInfo(id);
		                String typeName = meta.getFiletype(pi.getCollectionType()).getName();
		                Map res = new HashMap();
		                res.put(PATH_ID, id);
		                res.put(PATH_TYPE, typeName);
		                res.put(PATH_NAME, name);
                        res.put(PATH_KEY, key);
		                return res;
		            }
		        };
		        
		        return new PathCalculator(nodeGetter, objGetter);
		}
	}
    
}

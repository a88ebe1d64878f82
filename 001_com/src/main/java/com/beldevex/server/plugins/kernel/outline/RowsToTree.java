/*
 * Builds an OlTree from flat rows: it indexes one node per row id, links each node under the node
 * of its super parent, then puts every still-parentless node under reqRootRow's node, which sits
 * below the synthetic root.
 */
package com.beldevex.server.plugins.kernel.outline;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RowsToTree {
	
	public static OlTree build(OlRow reqRootRow, Collection<OlRow> rows) {
		OlTree res = new OlTree();
		
		OlTree.OlTreeNode reqRootNode = res.getRootNode().add(reqRootRow);

		Map<Long, OlTree.OlTreeNode> nodes = new HashMap<Long, OlTree.OlTreeNode>(); 
		
		for(OlRow row : rows) {
			OlTree.OlTreeNode tn = new OlTree.OlTreeNode(row);
			nodes.put(tn.getId(), tn);
		}
			
		for(OlRow row : rows) {
			OlTree.OlTreeNode node = nodes.get(row.getId());
			// A row whose super parent is not among rows stays unlinked here, and the next loop
			// attaches it to the request root.
			OlTree.OlTreeNode parentNode = nodes.get(row.getSuperParent());
			if(null != parentNode)
				parentNode.add(node);
		}
		
		for(OlRow row : rows) {
			OlTree.OlTreeNode node = nodes.get(row.getId());
			if(null == node.getParent()){
				reqRootNode.add(node);
			}
		}
		
		return res;
	}
}

/*
 * Computes a file's effective secret level as the highest secret_level found on the node and its
 * ancestors, and caches it as a tree node item. Each node reads its own level from its flat cache
 * row and compares it with the item already computed for its parent. checkFileSL then compares
 * such a level against a user's level.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper.TCItem;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache.IItemFactory;
import com.beldevex.server.srvapi.ITreeCache.IItemFactory.EUnknownItemKey;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.ITreeCache.ITreeNodeItem;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.Utils;

public class ActualFileSecretLevelFactory implements IItemFactory
{

    static class ActualFileSecretLevel implements IActualFileSecretLevel {

        private int m_value;

        public ActualFileSecretLevel(Integer v) {
            this.m_value = null==v?0:v;
        }

        public int getValue() {
            return m_value;
        }
    }

	public ITreeNodeItem getInstance(ITreeNode node, Class cls, Object key)
			throws EUnknownItemKey {
	    
    	IFlatCache flatCache = SrvApiAlgs.getIFlatCache();
    	ITableRow tabRow = (ITableRow) flatCache.getNode(node.getNodeId()).getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
        Integer sl = Utils.asInteger(tabRow.getField(TFile.secret_level));
        // A missing secret_level counts as 0.
        if(null==sl)sl=0;

        if (null!=node.getParentNode()){
            ITreeNodeItem parentItem = node.getParentNode().getNodeItem(IActualFileSecretLevel.class,0);
            IActualFileSecretLevel parentLevel = (IActualFileSecretLevel)parentItem.getInterface();
            // When the parent's level is at least as high, the parent's item is returned and
            // shared. A parent at 3 with a node at 2 yields 3, while a node at 5 gets its own item
            // holding 5.
            if(parentLevel.getValue()>=sl)
                return parentItem;
        }
        IActualFileSecretLevel fsl = new ActualFileSecretLevel(sl);
        return new TCItem(fsl, 4L, false);
	}

	public static void checkFileSL(int fileSL, int userSL) {

	    // Equal levels pass; only a file level strictly above the user's throws.
	    if (fileSL>userSL)
            throw new EFiles.ELowUserSecretLevel();

    }
}

/*
 * Tree-cache factory for a node's IIsActive item. It first asks the parent node for the same item,
 * and if the parent reports 0 that item is returned unchanged. Otherwise the value comes from the
 * is_active column of the node's TFile row in the flat cache.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.IIsActive;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.Utils;

public class IsActiveFactory implements ITreeCache.IItemFactory{

	static class IsActive implements IIsActive{

		private int m_value;

		public IsActive(int value) {
			m_value = value;
		}

		@Override
		public int isActive() {
			return m_value;
		}
		
	}

	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
			throws ITreeCache.IItemFactory.EUnknownItemKey {
		
		ITreeCache.ITreeNode parentNode = node.getParentNode();

		// an inactive parent makes the whole subtree inactive
		if (null != parentNode ) {
			ITreeCache.ITreeNodeItem parentItem = parentNode.getNodeItem(IIsActive.class, key);
			IIsActive parentIsAct = (IIsActive) parentItem.getInterface();
			if (parentIsAct.isActive() == 0) {
				return parentItem;
			}
		}
		Integer isAct = Utils.asInteger(Helper.getFCItem(node.getNodeId(), ITableRow.class, TFile.class.getName()).
				getField(TFile.is_active));
		
		
		// The item is sized at 4 bytes, for the int it holds.
		return new TCFactoryHelper.TCItem<>(new  IsActive(isAct), 4L, false);
	}
}

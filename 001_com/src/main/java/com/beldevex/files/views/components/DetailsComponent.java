/*
 * Details section keeping an ordered list of detail fields; addItem appends without checking
 * duplicates, and hasItem answers membership by a linear scan.
 */
package com.beldevex.files.views.components;

import com.beldevex.files.views.components.core.FileViewComponent;

import java.util.ArrayList;
import java.util.List;

public class DetailsComponent extends FileViewComponent {
	
	List<DetailsComponentItem> m_items = new ArrayList<DetailsComponentItem>();
		
	public void addItem(DetailsComponentItem item) {
		m_items.add(item);
	}

	public boolean hasItem(DetailsComponentItem item) {
		for(DetailsComponentItem i:m_items){
			if(i.equals(item))
				return true;
		}
		return false;
	}

}

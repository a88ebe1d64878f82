/*
 * Ordered list of validation violations, kept in the order they were added. getItems returns the
 * list itself, so changes made through it change the protocol, and toString prints the items in
 * order.
 */
package com.evtanix.wfp.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Stores validation protocol
 *
 */
public class OVProto{
    private List<OVProtoItem> m_items = new ArrayList<OVProtoItem>();
	public List<OVProtoItem> getItems() {
		return m_items;
	}
    public void add(OVProtoItem item) {
        m_items.add(item);
    }
    public int size() {
        return m_items.size();
    }
    public String toString() {
        return m_items.toString();
    }
}

package com.evtanix.history;

/**
 * Enumerations used by the history plugin.
 */
public class HistConsts {
	public enum OP_LINK_TYPE{
		PARENT,
		DIRECT_CONTAINER,
		EXTERNAL_CONTAINER
	}

	public enum FIELD_TYPE{
		NORMAL, // field of doc (or subdoc type)
		WF, // field of workflow sub-task step
	}
}

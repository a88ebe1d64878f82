/*
 * Marker for hook results, which doActionCycle tells apart by type.
 */
package com.beldevex.workflow;

public interface IActivityResult {	
}

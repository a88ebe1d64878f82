/*
 * Marks a workflow state by subclass; InProgress and Waiting report active, while Inactive,
 * Completed and the base default report inactive.
 */
package com.evtanix.wfp.intf;

public abstract class WFPState {

	public static class Inactive extends WFPState{}
	
	public static class InProgress extends WFPState{

		@Override
		public boolean isActive() {
			return true;
		}
	}
	
	public static class Waiting extends WFPState{
		@Override
		public boolean isActive() {
			return true;
		}
	}
	
	public static class Completed extends WFPState{}

	public boolean isActive(){
		return false;
	}
}

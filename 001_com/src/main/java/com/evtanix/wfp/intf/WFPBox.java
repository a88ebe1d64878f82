/*
 * Two box kinds told apart by a fixed index, Inbox 0 and Outbox 1.
 */
package com.evtanix.wfp.intf;

public abstract class WFPBox {
	public abstract int getBoxIdx();

	public static class Inbox extends WFPBox{

		@Override
		public int getBoxIdx() {
			return 0;
		}
	}

	public static class Outbox extends WFPBox{

		@Override
		public int getBoxIdx() {
			return 1;
		}
	}

}

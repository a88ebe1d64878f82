/*
 * Turns a workflow actor selector into a pair: whether an actor field must be changed, and the
 * user id to put there.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPActorSelector;

public class WFPActorSelectorProcessor {
	/**
	 * Value pair returned by processSelector; equals and hashCode compare both fields, so two
	 * results with the same flag and the same value (including two (false, null) results) are
	 * equal.
	 */
	public static class SelectorResult {
		public boolean hasToBeChanged;
		public Long value;
		public SelectorResult(boolean hasToBeChanged, Long value) {
			super();
			this.hasToBeChanged = hasToBeChanged;
			this.value = value;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (hasToBeChanged ? 1231 : 1237);
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SelectorResult other = (SelectorResult) obj;
			if (hasToBeChanged != other.hasToBeChanged)
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}		
		
	}
	
	/**
	 * Returns (false, null) when there is no selector, or when par2 is already non-null and the
	 * selector applies only if nothing was specified yet. Otherwise CurrentUser gives (true,
	 * currentUserId) and Creator gives (true, initiatorId). The match is on the exact class, so
	 * any other selector class, subclasses included, ends in IllegalArgumentException.
	 */
	public static SelectorResult processSelector(
			WFPActorSelector selector, Long initiatorId,
			Long par1, Long par2, Long currentUserId) {
		
		if (null == selector)
			return new SelectorResult(false, null);
		
		if (null != par2 && selector.isOnlyIfNotSpecifiedAlready())
			return new SelectorResult(false, null);
		
		if (selector.getClass().equals(WFPActorSelector.CurrentUser.class))
			return new SelectorResult(true, currentUserId);

		if (selector.getClass().equals(WFPActorSelector.Creator.class))
			return new SelectorResult(true, initiatorId);

		throw new IllegalArgumentException("Unknown selector");
	}

}

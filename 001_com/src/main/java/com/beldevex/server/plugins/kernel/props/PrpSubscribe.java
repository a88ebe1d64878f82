/*
 * Stores a subscription status per user and subscription id as a one-byte user property. set
 * writes 1 for ACTIVE and 2 for PASSIVE, and clears the property for NONE. get maps those bytes
 * back to the enum.
 */
package com.beldevex.server.plugins.kernel.props;

import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.utils.ApiStack;

public class PrpSubscribe {
	
	public enum SubscrStatus
	{
		NONE
		,ACTIVE
		,PASSIVE
	}
	
	public static final String propName = PrpSubscribe.class.getName();
	public static SubscrStatus get(Long userId, Long subscrId)
	{
		IUserProperty up = (IUserProperty) ApiStack.getInterface(IUserProperty.class);
		byte[] data = up.getProp(userId, subscrId, propName);
		// A missing or empty value reads as NONE, and so does any first byte other than 1 or 2.
		// Callers therefore cannot tell a cleared status from an unknown code.
		if(null == data || 0 == data.length )
			return SubscrStatus.NONE;
		if( data[0] == 1)
			return SubscrStatus.ACTIVE;
		if( data[0] == 2)
			return SubscrStatus.PASSIVE;
			
		return SubscrStatus.NONE;
	}
	
	public static void set(Long userId, Long subscrId, SubscrStatus subscrStatus)
	{
		IUserProperty up = (IUserProperty) ApiStack.getInterface(IUserProperty.class);
		switch (subscrStatus) {
		case NONE:
			up.clearProp(userId, subscrId, propName);
			break;
		case ACTIVE:
			up.setProp(userId, subscrId, propName, new byte[] {1});
			break;		
		case PASSIVE:
			up.setProp(userId, subscrId, propName, new byte[] {2});
			break;		
		}
	}
}

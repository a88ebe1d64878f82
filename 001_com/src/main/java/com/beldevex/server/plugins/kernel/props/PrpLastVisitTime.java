/*
 * Keeps a user's last visit time as a user property. set encodes the long as eight big-endian
 * bytes, and get decodes them. Both fetch IUserProperty from the ApiStack and pass the user id as
 * both of the first two property arguments.
 */
package com.beldevex.server.plugins.kernel.props;

import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.utils.ApiStack;

public class PrpLastVisitTime {

	public static final String propName = PrpSubscribe.class.getName();
	/**
	 * Writes bytes from most to least significant. For example, 258 becomes {0,0,0,0,0,0,1,2}.
	 */
	public static byte[] toByta(long data) {
		 return new byte[] {
		  (byte) ((data >> 56) & 0xff),
		  (byte) ((data >> 48) & 0xff),
		  (byte) ((data >> 40) & 0xff),
		  (byte) ((data >> 32) & 0xff),
		  (byte) ((data >> 24) & 0xff),
		  (byte) ((data >> 16) & 0xff),
		  (byte) ((data >> 8) & 0xff),
		  (byte) ((data >> 0) & 0xff),
		 };
		}
	public static Long toLong(byte[] data) {
		// A missing property or any length other than eight returns null instead of a partial
		// value.
		if (data == null || data.length != 8) return null;
		// Masking with 0xff stops a negative byte from sign-extending, so a byte of -1 adds 255
		// rather than all ones. The bytes are placed back in the order toByta wrote them.
		return (long)(
		  (long) (0xff & data[0]) << 56 |
		  (long) (0xff & data[1]) << 48 |
		  (long) (0xff & data[2]) << 40 |
		  (long) (0xff & data[3]) << 32 |
		  (long) (0xff & data[4]) << 24 |
		  (long) (0xff & data[5]) << 16 |
		  (long) (0xff & data[6]) << 8  |
		  (long) (0xff & data[7]) << 0
		  );
		}
	
	public static void set(Long usrId, Long value)
	{
		IUserProperty up = (IUserProperty) ApiStack.getInterface(IUserProperty.class);
		up.setProp(usrId, usrId, propName, toByta(value));
	}
	
	public static Long get(Long usrId)
	{
		IUserProperty up = (IUserProperty) ApiStack.getInterface(IUserProperty.class);
		byte[] data = up.getProp(usrId, usrId, propName);
		return toLong(data);
	}
	
	
}

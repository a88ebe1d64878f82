/*
 * Builds an id from the object's hash code and the current time cast to int, with a negative value
 * negated, both in hex.
 */
package com.beldevex.document;

import com.beldevex.document.elements.TicketElement;

public class TicketUtils {
    public static String generateId(TicketElement obj) {
        int objId = obj.hashCode();
        int time = (int) System.currentTimeMillis();
        if (time < 0) 
            time = 0 - time;
        return Integer.toHexString(objId) + Integer.toHexString(time);
	}
}

package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * Marks a value that can't be computed or may not be seen. All instances are equal.
 */
public class VUnknown implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final VUnknown unknown = new VUnknown();

	public VUnknown() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VUnknown;
	}

	@Override
	public int hashCode() {
		return VUnknown.class.hashCode();
	}

	@Override
	public String toString() {
		return "VUnknown";
	}
}

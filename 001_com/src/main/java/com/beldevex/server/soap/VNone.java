package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * Marks "no value" or "no row". All instances are equal.
 */
public class VNone implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final VNone none = new VNone();

	public VNone() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VNone;
	}

	@Override
	public int hashCode() {
		return VNone.class.hashCode();
	}

	@Override
	public String toString() {
		return "VNone";
	}
}

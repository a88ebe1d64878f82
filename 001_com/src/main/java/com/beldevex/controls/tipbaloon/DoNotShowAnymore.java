package com.beldevex.controls.tipbaloon;

/**
 * Ids of pop up windows with "Do not show this message anymore" feature
 */
public class DoNotShowAnymore {
	/**
	 * Ids must be non-zero and distinct; each becomes a stored "dnsa_<id>" key.
	 */
	public static final int GANTT_APPLY = 1;
	public static final int MAY_FAIL_IN_IE = 2;
	public static final int ALL_ATTACHMENTS_ENCODING = 3;
}

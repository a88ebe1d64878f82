/*
 * Holds the user-facing text shown when an attachment's name is blocked.
 */
package com.beldevex.cfg.client;

public class MessageConst {

	public static String ATTACHMENT_WITH_UNALLOWED_NAME = "Attachment blocked by security policy";
}

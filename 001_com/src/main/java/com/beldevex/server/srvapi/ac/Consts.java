package com.beldevex.server.srvapi.ac;

/**
 * Groups the enums that sort access control into resource kinds, principal kinds, access kinds and
 * grant outcomes.
 */
public class Consts {
	/**
	 * Separate from the top-level ResourceType, which also has CUSTOM_FIELD.
	 */
	public enum ResourceType {
		FILETYPE,
		FIELD
		}
	public enum PrincipalType {
		USER,
		GROUP,
		FIELD_DEF
		}
	public enum AccessType {
		READ,
		INSERT,
		UPDATE,
		REDO_TREE,
		ACCESS_CONTROL,
		SET_ND,
		SET_ORDNO}
	public enum GrantType {
		DENY,
		ALLOW,
		CALLOW,
		CANCEL_CALLOW}
}

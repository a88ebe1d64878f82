/*
 * Public-field holder for a user's profile and OAuth details. name defaults to Guest, the update
 * time to 0 and every other field to null.
 */
package com.beldevex.services.util;

public class UserInfo {
    public String name = "Guest";
    public String signature = null;
    public String email = null;
	public long userUpdateTime = 0;
	public String oAuthProviderName = null;
	public String oAuthEmail = null;
	public String oAuthPictureUrl = null;
}

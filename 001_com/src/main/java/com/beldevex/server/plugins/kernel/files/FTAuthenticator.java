/*
 * Declares FTAuthenticator as an empty class with no members.
 */
package com.beldevex.server.plugins.kernel.files;

public class FTAuthenticator {

}

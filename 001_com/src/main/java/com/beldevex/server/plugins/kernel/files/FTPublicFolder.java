/*
 * Declares an empty class with no members, base type or registration.
 */
package com.beldevex.server.plugins.kernel.files;

public class FTPublicFolder {
}

/*
 * Holds the two built-in public keys that License.load uses to check signatures, stored as
 * MIME-style Base64 text with embedded line breaks, and decodes them to raw bytes on request.
 */
package com.beldevex.server.srvapi.license;

public class LicenseConst {

    /**
     * License.load picks this key only for licenses whose version is 1.
     */
    public static final String OPEN_KEY_V1 =
        //old version
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+6o0+RYNx6mcWeszCbaQENZ03dpgko5hJsRo9\n" + 
            "2it4cazvtLJ4NSdZcJnlixcxUvvlLZzJ1zasPiNvdaj+r+Sh5aMXpbiGAtIu2LjHezpybnCUGMO9\n" + 
            "VQzvb5jpUbuu6PkDy+10SoqVbCdy/3Sq2OZUq35ZbHA1L/AAOH+uE1PT6QIDAQAB";

    /**
     * Used for every other version, including CURRENT_LICENSE_VERSION and a missing version.
     */
    public static final String OPEN_KEY_V2 =
        //new version
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXC9aKAkzbJVFLWVZJ2oyzpGlfeRt94VjovSo1\n" +
            "p7opL2un1QsFKfUF6tG2UB5gX0/1/GwZQPXk92+yoGLXrSeHjFdh+jFXRylF5wUI2WBEzmWV2VXT\n" +
            "2tvD7vosMIYh8tNBfDalWQPYTaSLItiop6ZEwU35aWxnc/0+ItgE9FnReQIDAQAB";

    /**
     * The MIME decoder skips the embedded newlines, which the basic decoder would reject; each
     * call decodes again and returns a new array.
     */
    public static final  byte[] OPEN_KEY_BYTES_V2()
    {
        try {
            return java.util.Base64.getMimeDecoder().decode(OPEN_KEY_V2);
        } catch (IllegalArgumentException e) {
            //should never happen
            throw new RuntimeException(e);
        } 
    }

    public static final  byte[] OPEN_KEY_BYTES_V1()
    {
        try {
            return java.util.Base64.getMimeDecoder().decode(OPEN_KEY_V1);
        } catch (IllegalArgumentException e) {
            //should never happen
            throw new RuntimeException(e);
        } 
    }

}

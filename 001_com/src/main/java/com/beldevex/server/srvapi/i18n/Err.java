/*
 * Holds unchecked exception types for localization errors; each passes its message string to
 * RuntimeException, and the package-not-found one also keeps the package name.
 */
package com.beldevex.server.srvapi.i18n;

import java.text.MessageFormat;

public class Err {

	public static class ENoEndOfValuePattern extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ENoEndOfValuePattern(String s) {
			super(s);
		}

	}

	@SuppressWarnings("nls")
	public static class EPackageNotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public String m_packageName;

		public EPackageNotFound(String packageName) {
			super(MessageFormat.format("Package {0} not found in server localization bundle", packageName)); 
			// Kept in a public field so handlers can read the package name without parsing the
			// formatted message.
			m_packageName = packageName;
		}
	}

    public static class EInvalidAnnotationKey extends RuntimeException {

    	private static final long serialVersionUID = 1L;
        public EInvalidAnnotationKey(String s) {
            super(s);
        }

    }

}

/*
 * Reports an asynchronous validation result, valid or not, or its failure.
 */
package com.beldevex.services.admin2.client.wizard;

public interface AsyncValidationCallback {
	void onValidated(boolean valid);
	void onError(Throwable e);
}

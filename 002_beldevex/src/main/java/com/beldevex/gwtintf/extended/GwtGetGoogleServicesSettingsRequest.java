/*
 * Session request with no fields of its own; its type alone identifies it.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetGoogleServicesSettingsRequest extends GwtSessionRequest {

}

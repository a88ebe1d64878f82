/*
 * Session request that adds no fields of its own to GwtSessionRequest.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetPKSettingsRequest extends GwtSessionRequest{
}

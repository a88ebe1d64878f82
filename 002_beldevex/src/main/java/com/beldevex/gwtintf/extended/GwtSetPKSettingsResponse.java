/*
 * Acknowledges a settings update and adds no fields.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtSetPKSettingsResponse extends GwtBasicResponse {

}

/*
 * Response adding no fields to GwtBasicResponse.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtChangeTypeResponse extends GwtBasicResponse {

}

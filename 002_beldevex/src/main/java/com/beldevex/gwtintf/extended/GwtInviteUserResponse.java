/*
 * Response that adds no fields to those inherited from GwtBasicResponse.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtInviteUserResponse extends GwtBasicResponse {
}

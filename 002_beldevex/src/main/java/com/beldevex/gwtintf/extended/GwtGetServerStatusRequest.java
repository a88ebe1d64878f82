/*
 * Session request that carries nothing beyond what GwtSessionRequest holds.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetServerStatusRequest extends GwtSessionRequest{

}

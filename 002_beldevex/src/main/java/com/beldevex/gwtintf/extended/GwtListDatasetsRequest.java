package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

/**
 * The type alone selects the dataset listing operation.
 */
public class GwtListDatasetsRequest extends GwtSessionRequest{
	
	/**All fields are declared in GwtSessionRequest*/

}

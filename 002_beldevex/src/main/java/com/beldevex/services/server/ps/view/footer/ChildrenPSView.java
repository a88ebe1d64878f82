/*
 * A view component whose controller is empty and does not call the inherited controller.
 */
package com.beldevex.services.server.ps.view.footer;

import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.ViewComponent;

import java.io.FileNotFoundException;

public class ChildrenPSView extends ViewComponent {
	public void controller(PSContext context) throws GwtEAuth, GwtServerException,
			FileNotFoundException {
	}

}

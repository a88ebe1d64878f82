/*
 * Callback that TipBaloon.hide() invokes after the popup has been hidden.
 */
package com.beldevex.controls.tipbaloon;

public interface TipBaloonHideHandler {
	public void onHide();
}

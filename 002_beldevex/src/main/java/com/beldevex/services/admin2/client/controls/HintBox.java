/*
 * Shows a 16x16 help icon whose hover pops up a 140px-wide HTML hint just below it. The popup is
 * left-aligned with the icon unless that would overflow the window, in which case it is
 * right-aligned with the icon; mouse-out hides it.
 */
package com.beldevex.services.admin2.client.controls;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;

public class HintBox extends Composite
{
	public HintBox(
			String content
			)
	{
		HTML html = new HTML(content);
		html.setWidth("100%");
		final PopupPanel panel = new PopupPanel(false);
		panel.setWidth("140px");
		panel.setStyleName("hintbox");
		panel.add(html);
		final Image img = new Image("img/help.gif", 0, 0, 16, 16);
		img.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// setPopupPositionAndShow passes the popup's measured size to the callback before
				// making it visible, so the popup is placed once, at its final position.
				panel.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
					@Override
					public void setPosition(int offsetWidth, int offsetHeight) {
						if (img.getAbsoluteLeft() + offsetWidth > Window.getClientWidth()) // next will not fit
						{
							// Right-aligns with the icon: icon left 900, width 16, popup 140,
							// window 1000 gives left 776.
							panel.setPopupPosition(img.getAbsoluteLeft() + img.getOffsetWidth() - offsetWidth, img.getAbsoluteTop() + img.getOffsetHeight());
						}
						else
						{
							panel.setPopupPosition(img.getAbsoluteLeft(), img.getAbsoluteTop() + img.getOffsetHeight());
						}
					}
				});
			}
		});
		
		// The popup is not auto-hiding, so leaving the icon is what closes it.
		img.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				panel.hide();				
			}
		});
		initWidget(img);
	}

}

/*
 * Shows a 16x16 help icon that pops up a 140px-wide HTML hint under itself while the mouse is over
 * it and hides it on mouse-out. The popup is left-aligned with the icon, or right-aligned with it
 * when it would run past the window's right edge.
 */
package com.beldevex.services.admin.client.controls;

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
		final Image img = new Image("help.gif", 0, 0, 16, 16);
		img.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// The panel is shown before it is measured so that getOffsetWidth reports its
				// laid-out width rather than zero.
				panel.show();
				if (img.getAbsoluteLeft() + panel.getOffsetWidth() > Window.getClientWidth()) // next will not fit
				{
					// Right-aligns the popup with the icon's right edge: icon left 900, icon width
					// 16, popup width 140, window 1000 gives 900+140 > 1000, so left = 900+16-140
					// = 776.
					panel.setPopupPosition(img.getAbsoluteLeft() + img.getOffsetWidth() - panel.getOffsetWidth(), img.getAbsoluteTop() + img.getOffsetHeight());
				}
				else
				{
					panel.setPopupPosition(img.getAbsoluteLeft(), img.getAbsoluteTop() + img.getOffsetHeight());
				}
				panel.show();
			}
		});
		
		img.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				panel.hide();				
			}
		});
		initWidget(img);
	}

}

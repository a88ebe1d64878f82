/*
 * Draws a Next control as a caption link beside an image, and forwards a click on either one to
 * the attached wizard's next(). WizardForm attaches itself through setWizard; until then clicks do
 * nothing. setEnabled changes both widgets' style names at once but adds or removes the shared
 * click handler in a deferred command. The disabled look therefore shows immediately, while clicks
 * stop or resume only after the current event finishes.
 */
package com.beldevex.services.admin2.client.wizard;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;

/**
 * A wrapper button for WizardForm widget.
 * Provides more sophisticated GUI for Next button. 
 */
public class NextButton extends Composite {
	private WizardForm m_wizard = null;
	private Image m_image = new Image("img/trans1x1.gif");
	private HTML m_link;
	/**
	 * Holds the state last requested through setEnabled; it starts true to match the handlers
	 * registered in the constructor.
	 */
	private boolean m_enabled = true;
	/**
	 * Kept so that disabling can remove the handlers; enabling replaces them with new
	 * registrations.
	 */
	private HandlerRegistration m_imageReg;
	private HandlerRegistration m_linkReg;
	
	/**
	 * One handler instance serves both the image and the link, so both trigger the same
	 * navigation.
	 */
	private ClickHandler m_clickListener = new ClickHandler() {
		@Override
		public void onClick(ClickEvent event) {
			if (m_wizard != null) {
				m_wizard.next();
			}
		}
	};
	
	/**
	 * Constructor
	 */
	public NextButton() {
		m_link = new HTML("Next", false);
		m_link.addStyleName("biglink");
		m_linkReg = m_link.addClickHandler(m_clickListener);
		m_image.setStyleName("td_next_a");
		m_imageReg = m_image.addClickHandler(m_clickListener);
		
		HTML space = new HTML("");
		HorizontalPanel panel = new HorizontalPanel();
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		panel.setSpacing(0);
		panel.add(m_link);
		panel.add(space);
		panel.add(m_image);
		// Fixed cell widths: a 16px gap after the link and 100px for the image.
		panel.setCellWidth(space, "16px");
		panel.setCellWidth(m_image, "100px");
		
		initWidget(panel);
	}
	
	/**
	 * Set button caption
	 */
	public void setText(String text) {
		m_link.setText(text);
	}
	
	/**
	 * Switch between enabled / disabled state 
	 */
	public void setEnabled(boolean enabled) {
		// Only a real state change acts, so calling setEnabled(true) twice never registers a
		// second pair of handlers.
		if (enabled && !m_enabled) {
			m_enabled = true;
			m_image.setStyleName("td_next_a");
			m_link.setStyleName("biglink");
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				public void execute() {
					m_imageReg = m_image.addClickHandler(m_clickListener);
					m_linkReg = m_link.addClickHandler(m_clickListener);
				}
			});
		} else if (!enabled && m_enabled) {
			m_enabled = false;
			m_link.setStyleName("biglink_disabled");
			m_image.setStyleName("td_next_d");
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				public void execute() {
					if (m_imageReg != null) {
						m_imageReg.removeHandler();
					}
					if (m_linkReg != null) {
						m_linkReg.removeHandler();
					}
				}
			});
		}
	}
	
	/**
	 * Get wizard form
	 */
	public WizardForm getWizard() {
		return m_wizard;
	}

	/**
	 * Set wizard form.
	 * This function is called automatically by wizard form
	 * so the user shouldn't call it directly.
	 */
	public void setWizard(WizardForm m_wizard) {
		this.m_wizard = m_wizard;
	}
}

/*
 * A compact SMTP connection control: a port text box defaulting to 25 and a "Use TLS" checkbox.
 * Getters and setters read and write these two widgets.
 */
package com.beldevex.services.admin2.client.controls;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;

public class SmtpConnTypeSelector extends Composite {

	TextBox m_port;
	CheckBox m_tls;
	
	
	public SmtpConnTypeSelector() {
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		
		HTML htmlPort = new HTML("Port:&nbsp;&nbsp;");
		
		m_port = new TextBox();
		m_port.setWidth("40px");
		m_port.setText("25");

		m_tls = new CheckBox("Use TLS");
		m_tls.setValue(false);

		hp.add(htmlPort);
		hp.add(m_port);
		
		// A 10px-wide empty cell separates the port box from the checkbox.
		HTML parter = new HTML("<spacer />");
		hp.add(parter);
		hp.setCellWidth(parter, "10px");

		hp.add(m_tls);

		initWidget(hp);
	}
	
	/**
	 * Text that does not parse, such as "abc", " 25" or an empty box, yields 25.
	 */
	public int getPort() {
		try {
			return Integer.parseInt(m_port.getText());
		} catch (NumberFormatException e) {
			return 25;
		}
	}
	
	public boolean getTLS() {
		return m_tls.getValue();
	}
	
	public void setPort(int a_port) {
		m_port.setText(String.valueOf(a_port));
	}
	
	public void setTLS(boolean a_tls) {
		m_tls.setValue(a_tls);
	}
	
	/**
	 * Only parsing is checked: "587" and "-1" both return true, while "abc" or an empty box return
	 * false.
	 */
	public boolean isPortValid() {
		try {
			Integer.parseInt(m_port.getText());
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}
}

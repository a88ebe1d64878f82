/*
 * Extension point that accepts IPKWebContent implementations, each as a single instance, and
 * rejects any whose servlet names are unusable.
 */
package com.evtanix.webcontent;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;

import java.util.List;

public class PKEPWebContentPublisher extends PKExtensionPoint {
	public PKEPWebContentPublisher(){
		setExtensionClass(IPKWebContent.class);
		setSingleExtensionInstances(true);
	}
	
	/**
	 * A null servlet list passes. Otherwise each name must be an identifier: "my_servlet2" passes,
	 * while "2go", "a-b" or null throws.
	 */
	@Override
	protected void validateExtension(IPKExtension ext) {
		super.validateExtension(ext);
		IPKWebContent content = (IPKWebContent)ext.getInstance();
		List<PKServlet> servlets = content.getServlets();
		if (servlets!=null){
			for(PKServlet servlet: servlets){
				String name = servlet.getServletName();
				if (name==null)
					throw new RuntimeException("getServletName() returned null");
				if (!name.matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
					throw new RuntimeException("getServletName() invalid syntax. Accepted values: ^[a-zA-Z_][a-zA-Z0-9_]*$");
			}
		}
	}
	

}

/*
 * Renders the page for a single file. The controller loads the node for the context's file id
 * through NodesReader and throws FileNotFoundException when none comes back. It then publishes the
 * context, the node and the server URL as request attributes, applies the modification headers,
 * and runs the controllers of the path, body and footer parts. The view then writes the header,
 * path, body and footer in that order. The controller must run first, because the parts and their
 * JSPs read the node and the attributes it sets.
 */
package com.beldevex.services.server.ps.view;

import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.services.server.gwt.NodesReader;
import com.beldevex.services.server.ps.view.body.BodyPSView;
import com.beldevex.services.server.ps.view.footer.FooterPSView;
import com.beldevex.services.server.ps.view.header.HeaderPSView;
import com.beldevex.services.server.ps.view.header.PathPSView;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.ServerInstance;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;

public class FilePSView extends ViewComponent {
	
    public static String NODE = "GenericFileView.NODE";
    public static String SERVER_URL = "GenericFileView.SERVER_URL";
    public static String CONTEXT = "CONTEXT";
    
	/**
	 * The parts are fields so that the same instances receive both the controller and the view
	 * call; the header is created in view and gets no controller call.
	 */
	PathPSView m_path = new PathPSView();
	BodyPSView m_body = new BodyPSView();
	FooterPSView m_footer = new FooterPSView();
	
	
	private void init(PSContext ctx) throws GwtEAuth, GwtServerException, FileNotFoundException, FileNotModified {
				
		FileNode node = NodesReader.getNode(ctx.getRequest(), ctx.getServletContext(), 
				ctx.getAuthScheme(), ctx.getFileId(), true);
		
		if (node == null) throw new FileNotFoundException();
		ctx.setNode(node);
		ctx.getRequest().setAttribute(CONTEXT, ctx);
		ctx.getRequest().setAttribute(NODE, node);
		ctx.getRequest().setAttribute(SERVER_URL,
				ServerInstance.getServerInstance(ctx.getServletContext()).getServerUrl());						
   	    // The modification check runs before the sub-controllers, so a FileNotModified ends the
   	    // request before the path, body and footer do any work.
   	    doDates(node.getDescriptor().getModified(), ctx);
	    
	}
	
	@Override
	public void controller(PSContext ctx) throws GwtEAuth, GwtServerException, FileNotFoundException, FileNotModified {
		
		init(ctx);
		
		m_path.controller(ctx);
		m_body.controller(ctx);
		m_footer.controller(ctx);
	}
	
	@Override
	public void view(PSContext ctx) throws ServletException, IOException {
		
		new HeaderPSView().view(ctx);
		
		m_path.view(ctx);
		m_body.view(ctx);
		m_footer.view(ctx);
	}
}

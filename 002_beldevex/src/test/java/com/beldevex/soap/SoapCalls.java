package com.beldevex.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Calls a RequestHandler as a SOAP or JSON client does, for the SOAP tests.
 */
public class SoapCalls {
	public static final String NS = "http://pk.example/pk/soap/";

	/**
	 * Sends the body in a SOAP envelope; returns the answer envelope.
	 */
	public static Document soap(RequestHandler handler, String body) throws Exception {
		String env = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
				+ " xmlns:tns='" + NS + "'><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.exec(new ByteArrayInputStream(env.getBytes("UTF-8")), out);
		return parse(out.toByteArray());
	}

	public static String json(RequestHandler handler, String call) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.execJson(new ByteArrayInputStream(call.getBytes("UTF-8")), out);
		return new String(out.toByteArray(), "UTF-8");
	}

	public static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * The text of the first element of that local name, or null.
	 */
	public static String text(Document d, String localName) {
		NodeList l = d.getElementsByTagNameNS("*", localName);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}
}

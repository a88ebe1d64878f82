package com.beldevex.soap;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.beldevex.utils.ApiAlgs;

/**
 * Describes a service interface for SOAP: reads its operations and message types by reflection
 * ({@link #parse}) and writes the WSDL 1.1 (document/literal, wrapped) of the description.
 * <p>
 * Each operation <code>op</code> has the request element <code>op</code> holding one element per
 * parameter (named as the parameters are, <code>arg0</code>, <code>arg1</code>... when the classes
 * keep no names) and the response element <code>opResponse</code> holding <code>return</code>.
 */
public class InterfaceDescriptionGenerator {

	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	public static final String WSDL_SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String SOAP_HTTP = "http://schemas.xmlsoap.org/soap/http";
	public static final String RESPONSE_SUFFIX = "Response";
	public static final String RETURN_ELEMENT = "return";

	private final String m_ns;
	private final String m_serviceName;

	public InterfaceDescriptionGenerator(String ns, String serviceName) {
		m_ns = ns;
		m_serviceName = serviceName;
	}

	public String getNamespace() {
		return m_ns;
	}

	/**
	 * Describes the public methods of the interface and the types reached from them, plus the
	 * classes of its {@link SoapInclude} and the extra classes given. Bean types of typesPkg are named
	 * by their class name relative to the package.
	 */
	public InterfaceDescription parse(Collection<Class<?>> extraClasses, Class<?> intf, Package typesPkg) {
		InterfaceDescription res = new InterfaceDescription(m_ns, m_serviceName, intf, typesPkg);
		for(Method m : intf.getMethods())
			if(!Modifier.isStatic(m.getModifiers()))
				res.addOperation(m);
		SoapInclude inc = intf.getAnnotation(SoapInclude.class);
		if(null != inc)
			for(Class<?> c : inc.extraClasses())
				res.addType(c);
		if(null != extraClasses)
			for(Class<?> c : extraClasses)
				res.addType(c);
		return res;
	}

	static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}

	/**
	 * Builds the WSDL of the description; the service is at serviceUrl.
	 */
	public Document generateWSDL(InterfaceDescription desc, String serviceUrl) {
		Document doc = newDocument();
		String tns = desc.getNamespace();
		String name = desc.getServiceName();
		Element defs = doc.createElementNS(WSDL_NS, "wsdl:definitions");
		doc.appendChild(defs);
		defs.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsdl", WSDL_NS);
		defs.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soap", WSDL_SOAP_NS);
		defs.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", InterfaceDescription.XSD_NS);
		defs.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", tns);
		defs.setAttribute("name", name);
		defs.setAttribute("targetNamespace", tns);

		// types
		Element types = wsdl(doc, defs, "types");
		Element schema = xsd(doc, types, "schema");
		schema.setAttribute("targetNamespace", tns);
		schema.setAttribute("elementFormDefault", "unqualified");
		for(InterfaceDescription.TypeDesc td : desc.getTypes())
			writeComplexType(doc, schema, desc, td);
		for(Map.Entry<String, Type> e : desc.getArrayTypes().entrySet()) {
			Element ct = xsd(doc, schema, "complexType");
			ct.setAttribute("name", e.getKey());
			Element seq = xsd(doc, ct, "sequence");
			Element item = xsd(doc, seq, "element");
			item.setAttribute("name", RequestHandler.ITEM);
			item.setAttribute("type", typeRef(desc, e.getValue()));
			item.setAttribute("minOccurs", "0");
			item.setAttribute("maxOccurs", "unbounded");
			item.setAttribute("nillable", "true");
		}
		{
			Element ct = xsd(doc, schema, "complexType");
			ct.setAttribute("name", InterfaceDescription.MAP_TYPE);
			Element seq = xsd(doc, ct, "sequence");
			Element entry = xsd(doc, seq, "element");
			entry.setAttribute("name", RequestHandler.ENTRY);
			entry.setAttribute("minOccurs", "0");
			entry.setAttribute("maxOccurs", "unbounded");
			Element ect = xsd(doc, entry, "complexType");
			Element eseq = xsd(doc, ect, "sequence");
			for(String n : new String[] { RequestHandler.KEY, RequestHandler.VALUE }) {
				Element kv = xsd(doc, eseq, "element");
				kv.setAttribute("name", n);
				kv.setAttribute("type", "xsd:" + InterfaceDescription.ANY_TYPE);
				kv.setAttribute("nillable", "true");
			}
		}
		for(InterfaceDescription.OperationDesc op : desc.getOperations()) {
			Element req = xsd(doc, schema, "element");
			req.setAttribute("name", op.getName());
			Element rseq = xsd(doc, xsd(doc, req, "complexType"), "sequence");
			Type[] pts = op.getMethod().getGenericParameterTypes();
			for(int i = 0; i < pts.length; i++) {
				Element p = xsd(doc, rseq, "element");
				p.setAttribute("name", op.getParamNames()[i]);
				p.setAttribute("type", typeRef(desc, pts[i]));
				p.setAttribute("nillable", "true");
			}
			Element resp = xsd(doc, schema, "element");
			resp.setAttribute("name", op.getName() + RESPONSE_SUFFIX);
			Element sseq = xsd(doc, xsd(doc, resp, "complexType"), "sequence");
			Type rt = op.getMethod().getGenericReturnType();
			if(rt != void.class) {
				Element r = xsd(doc, sseq, "element");
				r.setAttribute("name", RETURN_ELEMENT);
				r.setAttribute("type", typeRef(desc, rt));
				r.setAttribute("nillable", "true");
			}
		}

		// messages
		for(InterfaceDescription.OperationDesc op : desc.getOperations()) {
			for(String suffix : new String[] { "Request", RESPONSE_SUFFIX }) {
				Element msg = wsdl(doc, defs, "message");
				msg.setAttribute("name", op.getName() + suffix);
				Element part = wsdl(doc, msg, "part");
				part.setAttribute("name", "parameters");
				part.setAttribute("element", "tns:" + op.getName() + ("Request".equals(suffix) ? "" : RESPONSE_SUFFIX));
			}
		}

		// port type
		Element portType = wsdl(doc, defs, "portType");
		portType.setAttribute("name", name + "PortType");
		for(InterfaceDescription.OperationDesc op : desc.getOperations()) {
			Element o = wsdl(doc, portType, "operation");
			o.setAttribute("name", op.getName());
			wsdl(doc, o, "input").setAttribute("message", "tns:" + op.getName() + "Request");
			wsdl(doc, o, "output").setAttribute("message", "tns:" + op.getName() + RESPONSE_SUFFIX);
		}

		// binding
		Element binding = wsdl(doc, defs, "binding");
		binding.setAttribute("name", name + "Binding");
		binding.setAttribute("type", "tns:" + name + "PortType");
		Element sb = doc.createElementNS(WSDL_SOAP_NS, "soap:binding");
		sb.setAttribute("style", "document");
		sb.setAttribute("transport", SOAP_HTTP);
		binding.appendChild(sb);
		for(InterfaceDescription.OperationDesc op : desc.getOperations()) {
			Element o = wsdl(doc, binding, "operation");
			o.setAttribute("name", op.getName());
			Element so = doc.createElementNS(WSDL_SOAP_NS, "soap:operation");
			so.setAttribute("soapAction", "");
			o.appendChild(so);
			for(String io : new String[] { "input", "output" }) {
				Element e = wsdl(doc, o, io);
				Element body = doc.createElementNS(WSDL_SOAP_NS, "soap:body");
				body.setAttribute("use", "literal");
				e.appendChild(body);
			}
		}

		// service
		Element service = wsdl(doc, defs, "service");
		service.setAttribute("name", name);
		Element port = wsdl(doc, service, "port");
		port.setAttribute("name", name + "Port");
		port.setAttribute("binding", "tns:" + name + "Binding");
		Element addr = doc.createElementNS(WSDL_SOAP_NS, "soap:address");
		addr.setAttribute("location", serviceUrl);
		port.appendChild(addr);
		return doc;
	}

	private static void writeComplexType(Document doc, Element schema, InterfaceDescription desc, InterfaceDescription.TypeDesc td) {
		Element ct = xsd(doc, schema, "complexType");
		ct.setAttribute("name", td.getXmlName());
		if(Modifier.isAbstract(td.getTypeClass().getModifiers()))
			ct.setAttribute("abstract", "true");
		Element seqParent = ct;
		if(null != td.getBase()) {
			Element ext = xsd(doc, xsd(doc, ct, "complexContent"), "extension");
			ext.setAttribute("base", "tns:" + td.getBase().getXmlName());
			seqParent = ext;
		}
		Element seq = xsd(doc, seqParent, "sequence");
		for(InterfaceDescription.PropertyDesc p : td.getOwnProperties()) {
			Element e = xsd(doc, seq, "element");
			e.setAttribute("name", p.getName());
			e.setAttribute("type", typeRef(desc, p.getType()));
			if(!InterfaceDescription.rawClass(p.getType()).isPrimitive()) {
				e.setAttribute("minOccurs", "0");
				e.setAttribute("nillable", "true");
			}
		}
	}

	private static String typeRef(InterfaceDescription desc, Type t) {
		Class<?> cls = InterfaceDescription.rawClass(t);
		return (desc.isXsdType(cls) ? "xsd:" : "tns:") + desc.xmlTypeName(t);
	}

	private static Element wsdl(Document doc, Element parent, String name) {
		Element e = doc.createElementNS(WSDL_NS, "wsdl:" + name);
		parent.appendChild(e);
		return e;
	}

	private static Element xsd(Document doc, Element parent, String name) {
		Element e = doc.createElementNS(InterfaceDescription.XSD_NS, "xsd:" + name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Writes the document as UTF-8 XML.
	 */
	public void writeDocument(OutputStream out, Document doc) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}
}

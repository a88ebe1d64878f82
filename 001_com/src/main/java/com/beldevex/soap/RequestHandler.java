package com.beldevex.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.beldevex.document.json.JSONGenerator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.FileAlgs;
import com.beldevex.utils.PKJsonParser;

/**
 * Serves one call of a service described by an {@link InterfaceDescription}: reads the call from a
 * SOAP 1.1 envelope ({@link #exec}) or from JSON ({@link #execJson}), calls the service method
 * through the invoker and writes the result, or a fault when the call failed.
 * <p>
 * JSON calls are <code>{"method":"op","params":[...]}</code> (params may also be an object by
 * parameter name) and are answered with <code>{"result":...}</code> or
 * <code>{"error":{"type":"exception class","message":"..."}}</code>. Beans are JSON objects; where
 * the declared type does not tell the class, the object names it in <code>"@type"</code> (the XML
 * type name). Dates are ISO 8601 strings, byte[] Base64 strings.
 */
public class RequestHandler {

	public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String ITEM = "item";
	public static final String ENTRY = "entry";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String JSON_TYPE = "@type";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Calls the methods of the service object.
	 */
	public static class ReflectServiceInvoker {
		private final Object m_service;

		public ReflectServiceInvoker(Object service) {
			m_service = service;
		}

		/**
		 * Calls the method; the exception the method throws comes out as it is.
		 */
		public Object invoke(Method method, Object[] args) throws Throwable {
			try {
				return method.invoke(m_service, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * The request can't be read or names no operation of the service.
	 */
	public static class EBadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EBadRequest(String msg) {
			super(msg);
		}

		public EBadRequest(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	private final InterfaceDescriptionGenerator m_gen;
	private final InterfaceDescription m_desc;
	private final ReflectServiceInvoker m_invoker;

	public RequestHandler(InterfaceDescriptionGenerator gen, InterfaceDescription desc, ReflectServiceInvoker invoker) {
		m_gen = gen;
		m_desc = desc;
		m_invoker = invoker;
	}

	// ====================================================================================
	// SOAP XML
	// ====================================================================================

	/**
	 * Reads a SOAP envelope from in, calls the operation and writes the response envelope to out.
	 */
	public void exec(InputStream in, OutputStream out) throws IOException {
		Document resp = InterfaceDescriptionGenerator.newDocument();
		Element env = resp.createElementNS(SOAP_ENV_NS, "soapenv:Envelope");
		resp.appendChild(env);
		env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NS);
		env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", InterfaceDescription.XSD_NS);
		env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", m_desc.getNamespace());
		Element body = resp.createElementNS(SOAP_ENV_NS, "soapenv:Body");
		env.appendChild(body);
		try {
			Element call = readCall(in);
			InterfaceDescription.OperationDesc op = m_desc.getOperation(call.getLocalName());
			if(null == op)
				throw new EBadRequest("Unknown operation " + call.getLocalName());
			Method m = op.getMethod();
			Type[] pts = m.getGenericParameterTypes();
			List<Element> given = childElements(call);
			Object[] args = new Object[pts.length];
			for(int i = 0; i < pts.length; i++) {
				Element pe = null;
				for(Element c : given)
					if(op.getParamNames()[i].equals(c.getLocalName()))
						pe = c;
				if(null == pe && i < given.size())
					pe = given.get(i);
				args[i] = checkArg(op, i, null == pe ? null : fromXml(pe, pts[i]));
			}
			Object res = invoke(op, args);
			Element r = resp.createElementNS(m_desc.getNamespace(), "tns:" + op.getName() + InterfaceDescriptionGenerator.RESPONSE_SUFFIX);
			body.appendChild(r);
			if(m.getReturnType() != void.class)
				toXml(resp, r, InterfaceDescriptionGenerator.RETURN_ELEMENT, res, m.getGenericReturnType());
		} catch (Throwable t) {
			while(null != body.getFirstChild())
				body.removeChild(body.getFirstChild());
			writeFault(resp, body, t);
		}
		try {
			m_gen.writeDocument(out, resp);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private Element readCall(InputStream in) {
		Document req;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			req = b.parse(in);
		} catch (Exception e) {
			throw new EBadRequest("Can't read SOAP request: " + e.getMessage(), e);
		}
		Element env = req.getDocumentElement();
		if(!"Envelope".equals(env.getLocalName()))
			throw new EBadRequest("No SOAP envelope");
		for(Element c : childElements(env)) {
			if("Body".equals(c.getLocalName())) {
				List<Element> calls = childElements(c);
				if(calls.isEmpty())
					throw new EBadRequest("Empty SOAP body");
				return calls.get(0);
			}
		}
		throw new EBadRequest("No SOAP body");
	}

	private void writeFault(Document doc, Element body, Throwable t) {
		boolean client = t instanceof EBadRequest;
		log(t, client);
		Element fault = doc.createElementNS(SOAP_ENV_NS, "soapenv:Fault");
		body.appendChild(fault);
		Element code = doc.createElementNS(null, "faultcode");
		code.setTextContent(client ? "soapenv:Client" : "soapenv:Server");
		fault.appendChild(code);
		Element str = doc.createElementNS(null, "faultstring");
		str.setTextContent(faultMessage(t));
		fault.appendChild(str);
		Element detail = doc.createElementNS(null, "detail");
		fault.appendChild(detail);
		Element ex = doc.createElementNS(m_desc.getNamespace(), "tns:exception");
		ex.setTextContent(t.getClass().getName());
		detail.appendChild(ex);
	}

	static List<Element> childElements(Element e) {
		List<Element> res = new ArrayList<Element>();
		for(Node n = e.getFirstChild(); null != n; n = n.getNextSibling())
			if(n instanceof Element)
				res.add((Element) n);
		return res;
	}

	private void toXml(Document doc, Element parent, String name, Object value, Type declared) {
		Element e = doc.createElementNS(null, name);
		parent.appendChild(e);
		if(null == value) {
			e.setAttributeNS(XSI_NS, "xsi:nil", "true");
			return;
		}
		Class<?> declaredCls = InterfaceDescription.rawClass(declared);
		Class<?> cls = value.getClass();
		if(value instanceof Enum) {
			value = ((Enum<?>) value).name();
			cls = String.class;
		} else if(value instanceof Character) {
			value = value.toString();
			cls = String.class;
		}
		String simple = InterfaceDescription.simpleTypeName(cls);
		if(null != simple) {
			if(null == InterfaceDescription.simpleTypeName(declaredCls))
				e.setAttributeNS(XSI_NS, "xsi:type", "xsd:" + simple);
			e.setTextContent(simpleToText(value));
		} else if(InterfaceDescription.isArrayLike(cls)) {
			Type item = InterfaceDescription.isArrayLike(declaredCls) ? InterfaceDescription.itemType(declared)
					: (cls.isArray() ? cls.getComponentType() : Object.class);
			if(!InterfaceDescription.isArrayLike(declaredCls))
				e.setAttributeNS(XSI_NS, "xsi:type", "tns:" + m_desc.xmlTypeName(new ListOf(item)));
			for(Object o : asList(value))
				toXml(doc, e, ITEM, o, item);
		} else if(value instanceof Map) {
			Type[] kv = Map.class.isAssignableFrom(declaredCls) ? InterfaceDescription.mapTypes(declared) : new Type[] { Object.class, Object.class };
			if(!Map.class.isAssignableFrom(declaredCls))
				e.setAttributeNS(XSI_NS, "xsi:type", "tns:" + InterfaceDescription.MAP_TYPE);
			for(Map.Entry<?, ?> en : ((Map<?, ?>) value).entrySet()) {
				Element entry = doc.createElementNS(null, ENTRY);
				e.appendChild(entry);
				toXml(doc, entry, KEY, en.getKey(), kv[0]);
				toXml(doc, entry, VALUE, en.getValue(), kv[1]);
			}
		} else {
			InterfaceDescription.TypeDesc td = m_desc.beanType(cls);
			if(td.getTypeClass() != declaredCls)
				e.setAttributeNS(XSI_NS, "xsi:type", "tns:" + td.getXmlName());
			for(InterfaceDescription.PropertyDesc p : td.getAllProperties())
				toXml(doc, e, p.getName(), getProperty(p, value), p.getType());
		}
	}

	private Object fromXml(Element e, Type declared) {
		if("true".equals(e.getAttributeNS(XSI_NS, "nil")) || "1".equals(e.getAttributeNS(XSI_NS, "nil")))
			return null;
		Type t = declared;
		String xsiType = e.getAttributeNS(XSI_NS, "type");
		if(null != xsiType && xsiType.length() > 0) {
			int colon = xsiType.indexOf(':');
			String prefix = colon < 0 ? null : xsiType.substring(0, colon);
			String local = xsiType.substring(colon + 1);
			String ns = e.lookupNamespaceURI(prefix);
			Type named = InterfaceDescription.XSD_NS.equals(ns) ? xsdType(local) : typeByXmlName(local);
			if(null == named)
				throw new EBadRequest("Unknown type " + xsiType);
			if(InterfaceDescription.rawClass(named) != Object.class)
				t = named;
		}
		Class<?> cls = InterfaceDescription.rawClass(t);
		if(InterfaceDescription.isSimple(cls) || cls.isEnum() || cls == Character.class || cls == char.class)
			return textToSimple(e.getTextContent(), cls);
		List<Element> children = childElements(e);
		if(cls == Object.class) {
			if(children.isEmpty())
				return e.getTextContent();
			boolean entries = ENTRY.equals(children.get(0).getLocalName());
			t = entries ? Map.class : new ListOf(Object.class);
			cls = InterfaceDescription.rawClass(t);
		}
		if(InterfaceDescription.isArrayLike(cls)) {
			Type item = InterfaceDescription.itemType(t);
			List<Object> items = new ArrayList<Object>();
			for(Element c : children)
				items.add(fromXml(c, item));
			return toCollection(items, cls, item);
		}
		if(Map.class.isAssignableFrom(cls)) {
			Type[] kv = InterfaceDescription.mapTypes(t);
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for(Element entry : children) {
				Object k = null, v = null;
				for(Element c : childElements(entry)) {
					if(KEY.equals(c.getLocalName()))
						k = fromXml(c, kv[0]);
					else if(VALUE.equals(c.getLocalName()))
						v = fromXml(c, kv[1]);
				}
				m.put(k, v);
			}
			return m;
		}
		Object bean = newBean(cls);
		InterfaceDescription.TypeDesc td = m_desc.beanType(cls);
		for(Element c : children) {
			InterfaceDescription.PropertyDesc p = td.findProperty(c.getLocalName());
			if(null == p)
				throw new EBadRequest("Unknown property " + c.getLocalName() + " of " + td.getXmlName());
			setProperty(p, bean, fromXml(c, p.getType()));
		}
		return bean;
	}

	private static Type xsdType(String local) {
		if(InterfaceDescription.ANY_TYPE.equals(local))
			return Object.class;
		return InterfaceDescription.simpleClass(local);
	}

	/**
	 * The Java type of a schema type name of the service namespace; null when unknown.
	 */
	private Type typeByXmlName(String name) {
		if(InterfaceDescription.MAP_TYPE.equals(name))
			return Map.class;
		if(name.startsWith(InterfaceDescription.ARRAY_PREFIX)) {
			String item = name.substring(InterfaceDescription.ARRAY_PREFIX.length());
			Type it = null;
			if(item.length() > 0) {
				String dec = Character.toLowerCase(item.charAt(0)) + item.substring(1);
				it = xsdType(dec);
				if(null == it)
					it = typeByXmlName(item);
			}
			return null == it ? null : new ListOf(it);
		}
		InterfaceDescription.TypeDesc td = m_desc.getTypeByName(name);
		return null == td ? null : td.getTypeClass();
	}

	// ====================================================================================
	// JSON
	// ====================================================================================

	/**
	 * Reads a JSON call from in, calls the operation and writes the JSON answer to out.
	 */
	public void execJson(InputStream in, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		try {
			Object call;
			try {
				call = new PKJsonParser().parse(new String(FileAlgs.readAll(in), UTF8));
			} catch (RuntimeException e) {
				throw new EBadRequest("Can't read JSON request: " + e.getMessage(), e);
			}
			if(!(call instanceof Map))
				throw new EBadRequest("JSON request is not an object");
			Map<?, ?> cm = (Map<?, ?>) call;
			Object name = cm.get("method");
			InterfaceDescription.OperationDesc op = name instanceof String ? m_desc.getOperation((String) name) : null;
			if(null == op)
				throw new EBadRequest("Unknown operation " + name);
			Method m = op.getMethod();
			Type[] pts = m.getGenericParameterTypes();
			Object params = cm.get("params");
			Object[] args = new Object[pts.length];
			for(int i = 0; i < pts.length; i++) {
				Object jv = null;
				if(params instanceof List) {
					List<?> pl = (List<?>) params;
					jv = i < pl.size() ? pl.get(i) : null;
				} else if(params instanceof Map) {
					jv = ((Map<?, ?>) params).get(op.getParamNames()[i]);
				} else if(null != params) {
					throw new EBadRequest("params must be an array or an object");
				}
				args[i] = checkArg(op, i, fromJson(jv, pts[i]));
			}
			Object res = invoke(op, args);
			sb.append("{\"result\":");
			toJson(sb, m.getReturnType() == void.class ? null : res, m.getGenericReturnType());
			sb.append('}');
		} catch (Throwable t) {
			log(t, t instanceof EBadRequest);
			sb.setLength(0);
			sb.append("{\"error\":{\"type\":");
			quote(sb, t.getClass().getName());
			sb.append(",\"message\":");
			quote(sb, faultMessage(t));
			sb.append("}}");
		}
		out.write(sb.toString().getBytes(UTF8));
	}

	private void toJson(StringBuilder sb, Object value, Type declared) {
		if(null == value) {
			sb.append("null");
			return;
		}
		Class<?> declaredCls = InterfaceDescription.rawClass(declared);
		boolean typed = null != InterfaceDescription.simpleTypeName(declaredCls);
		if(value instanceof String || value instanceof Character || value instanceof Enum) {
			quote(sb, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		} else if(value instanceof Boolean) {
			sb.append(value.toString());
		} else if(value instanceof Number) {
			double d = ((Number) value).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if(value instanceof Date || value instanceof byte[]) {
			String text = simpleToText(value);
			if(typed) {
				quote(sb, text);
			} else {
				sb.append("{\"").append(JSON_TYPE).append("\":");
				quote(sb, InterfaceDescription.simpleTypeName(value.getClass()));
				sb.append(",\"value\":");
				quote(sb, text);
				sb.append('}');
			}
		} else if(InterfaceDescription.isArrayLike(value.getClass())) {
			Type item = InterfaceDescription.isArrayLike(declaredCls) ? InterfaceDescription.itemType(declared) : Object.class;
			sb.append('[');
			boolean first = true;
			for(Object o : asList(value)) {
				if(!first)
					sb.append(',');
				first = false;
				toJson(sb, o, item);
			}
			sb.append(']');
		} else if(value instanceof Map) {
			Type[] kv = Map.class.isAssignableFrom(declaredCls) ? InterfaceDescription.mapTypes(declared) : new Type[] { Object.class, Object.class };
			sb.append('{');
			boolean first = true;
			for(Map.Entry<?, ?> en : ((Map<?, ?>) value).entrySet()) {
				if(!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(en.getKey()));
				sb.append(':');
				toJson(sb, en.getValue(), kv[1]);
			}
			sb.append('}');
		} else {
			Class<?> cls = value.getClass();
			InterfaceDescription.TypeDesc td = m_desc.beanType(cls);
			sb.append('{');
			boolean first = true;
			if(td.getTypeClass() != declaredCls) {
				sb.append('"').append(JSON_TYPE).append("\":");
				quote(sb, td.getXmlName());
				first = false;
			}
			for(InterfaceDescription.PropertyDesc p : td.getAllProperties()) {
				if(!first)
					sb.append(',');
				first = false;
				quote(sb, p.getName());
				sb.append(':');
				toJson(sb, getProperty(p, value), p.getType());
			}
			sb.append('}');
		}
	}

	private Object fromJson(Object j, Type declared) {
		if(null == j)
			return null;
		Type t = declared;
		if(j instanceof Map && ((Map<?, ?>) j).get(JSON_TYPE) instanceof String) {
			String typeName = (String) ((Map<?, ?>) j).get(JSON_TYPE);
			Type named = xsdType(typeName);
			if(null != named && InterfaceDescription.rawClass(named) != Object.class)
				return fromJson(((Map<?, ?>) j).get(VALUE), named);
			named = typeByXmlName(typeName);
			if(null == named)
				throw new EBadRequest("Unknown type " + typeName);
			t = named;
		}
		Class<?> cls = InterfaceDescription.rawClass(t);
		if(cls == Object.class) {
			if(j instanceof List)
				t = new ListOf(Object.class);
			else if(j instanceof Map)
				t = Map.class;
			else
				return j;
			cls = InterfaceDescription.rawClass(t);
		}
		if(InterfaceDescription.isSimple(cls) || cls.isEnum() || cls == Character.class || cls == char.class) {
			if(j instanceof Map || j instanceof List)
				throw new EBadRequest("A " + cls.getSimpleName() + " value expected");
			if(j instanceof Number && (Date.class.isAssignableFrom(cls)))
				return toDate(new Date(((Number) j).longValue()), cls);
			return textToSimple(j.toString(), cls);
		}
		if(InterfaceDescription.isArrayLike(cls)) {
			if(!(j instanceof List))
				throw new EBadRequest("An array expected for " + m_desc.xmlTypeName(t));
			Type item = InterfaceDescription.itemType(t);
			List<Object> items = new ArrayList<Object>();
			for(Object o : (List<?>) j)
				items.add(fromJson(o, item));
			return toCollection(items, cls, item);
		}
		if(!(j instanceof Map))
			throw new EBadRequest("An object expected for " + m_desc.xmlTypeName(t));
		Map<?, ?> jm = (Map<?, ?>) j;
		if(Map.class.isAssignableFrom(cls)) {
			Type[] kv = InterfaceDescription.mapTypes(t);
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for(Map.Entry<?, ?> en : jm.entrySet())
				m.put(fromJson(en.getKey(), kv[0]), fromJson(en.getValue(), kv[1]));
			return m;
		}
		Object bean = newBean(cls);
		InterfaceDescription.TypeDesc td = m_desc.beanType(cls);
		for(Map.Entry<?, ?> en : jm.entrySet()) {
			if(JSON_TYPE.equals(en.getKey()))
				continue;
			InterfaceDescription.PropertyDesc p = td.findProperty((String) en.getKey());
			if(null == p)
				throw new EBadRequest("Unknown property " + en.getKey() + " of " + td.getXmlName());
			setProperty(p, bean, fromJson(en.getValue(), p.getType()));
		}
		return bean;
	}

	// ====================================================================================
	// common
	// ====================================================================================

	private Object invoke(InterfaceDescription.OperationDesc op, Object[] args) throws Throwable {
		return m_invoker.invoke(op.getMethod(), args);
	}

	private static Object checkArg(InterfaceDescription.OperationDesc op, int i, Object v) {
		if(null == v && op.getMethod().getParameterTypes()[i].isPrimitive())
			throw new EBadRequest("Parameter " + op.getParamNames()[i] + " of " + op.getName() + " must have a value");
		return v;
	}

	private void log(Throwable t, boolean client) {
		if(client)
			ApiAlgs.getLog(this).warn("Bad SOAP request: " + t.getMessage());
		else
			ApiAlgs.getLog(this).error("SOAP call failed", t);
	}

	private static String faultMessage(Throwable t) {
		return null == t.getMessage() ? t.getClass().getName() : t.getMessage();
	}

	private static Object getProperty(InterfaceDescription.PropertyDesc p, Object bean) {
		try {
			return p.m_getter.invoke(bean);
		} catch (InvocationTargetException e) {
			ApiAlgs.rethrowException(e.getCause());
		} catch (IllegalAccessException e) {
			ApiAlgs.rethrowException(e);
		}
		return null;
	}

	private static void setProperty(InterfaceDescription.PropertyDesc p, Object bean, Object value) {
		if(null == value && p.m_setter.getParameterTypes()[0].isPrimitive())
			return;
		try {
			p.m_setter.invoke(bean, value);
		} catch (InvocationTargetException e) {
			ApiAlgs.rethrowException(e.getCause());
		} catch (IllegalAccessException e) {
			ApiAlgs.rethrowException(e);
		} catch (IllegalArgumentException e) {
			throw new EBadRequest("Wrong value of property " + p.getName() + ": " + value, e);
		}
	}

	private static Object newBean(Class<?> cls) {
		if(java.lang.reflect.Modifier.isAbstract(cls.getModifiers()) || cls.isInterface())
			throw new EBadRequest("No concrete type given for " + cls.getName());
		return ApiAlgs.newInstance(cls);
	}

	private static List<Object> asList(Object value) {
		List<Object> res = new ArrayList<Object>();
		if(value instanceof Collection)
			res.addAll((Collection<?>) value);
		else
			for(int i = 0; i < Array.getLength(value); i++)
				res.add(Array.get(value, i));
		return res;
	}

	private static Object toCollection(List<Object> items, Class<?> cls, Type item) {
		if(cls.isArray()) {
			Class<?> comp = cls.getComponentType();
			Object arr = Array.newInstance(comp, items.size());
			for(int i = 0; i < items.size(); i++) {
				Object v = items.get(i);
				if(null == v && comp.isPrimitive())
					throw new EBadRequest("null in array of " + comp.getName());
				Array.set(arr, i, v);
			}
			return arr;
		}
		if(Set.class.isAssignableFrom(cls))
			return new HashSet<Object>(items);
		return items;
	}

	private static DatatypeFactory datatypeFactory() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}

	static String simpleToText(Object v) {
		if(v instanceof Date) {
			GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			c.setTime((Date) v);
			return datatypeFactory().newXMLGregorianCalendar(c).toXMLFormat();
		}
		if(v instanceof byte[])
			return java.util.Base64.getEncoder().encodeToString((byte[]) v);
		if(v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		return v.toString();
	}

	private static Object toDate(Date d, Class<?> cls) {
		if(cls == java.sql.Timestamp.class)
			return new java.sql.Timestamp(d.getTime());
		if(cls == java.sql.Date.class)
			return new java.sql.Date(d.getTime());
		return d;
	}

	static Object textToSimple(String text, Class<?> cls) {
		String s = null == text ? "" : text.trim();
		try {
			if(cls == String.class)
				return text;
			if(cls == Long.class || cls == long.class)
				return Long.valueOf(s);
			if(cls == Integer.class || cls == int.class)
				return Integer.valueOf(s);
			if(cls == Short.class || cls == short.class)
				return Short.valueOf(s);
			if(cls == Byte.class || cls == byte.class)
				return Byte.valueOf(s);
			if(cls == Boolean.class || cls == boolean.class) {
				if("true".equals(s) || "1".equals(s))
					return Boolean.TRUE;
				if("false".equals(s) || "0".equals(s))
					return Boolean.FALSE;
				throw new EBadRequest("Not a boolean: " + s);
			}
			if(cls == Double.class || cls == double.class)
				return Double.valueOf(s);
			if(cls == Float.class || cls == float.class)
				return Float.valueOf(s);
			if(cls == BigDecimal.class)
				return new BigDecimal(s);
			if(Date.class.isAssignableFrom(cls))
				return toDate(datatypeFactory().newXMLGregorianCalendar(s).toGregorianCalendar().getTime(), cls);
			if(cls == byte[].class)
				return java.util.Base64.getMimeDecoder().decode(s);
			if(cls == Character.class || cls == char.class) {
				if(null == text || text.length() != 1)
					throw new EBadRequest("Not a char: " + text);
				return Character.valueOf(text.charAt(0));
			}
			if(cls.isEnum()) {
				for(Object c : cls.getEnumConstants())
					if(((Enum<?>) c).name().equals(s))
						return c;
				throw new EBadRequest("Wrong " + cls.getSimpleName() + " value: " + s);
			}
		} catch (IllegalArgumentException e) {
			throw new EBadRequest("Wrong " + InterfaceDescription.simpleTypeName(cls) + " value: " + s, e);
		}
		throw new EBadRequest("Unsupported type " + cls.getName());
	}

	/**
	 * List&lt;item&gt;, for array types named in messages.
	 */
	static class ListOf implements ParameterizedType {
		private final Type m_item;

		ListOf(Type item) {
			m_item = item;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { m_item };
		}

		@Override
		public Type getRawType() {
			return List.class;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}
	}

	/**
	 * Appends the text as a JSON string.
	 */
	private static void quote(StringBuilder sb, String s) {
		sb.append('"').append(JSONGenerator.escape(s)).append('"');
	}
}

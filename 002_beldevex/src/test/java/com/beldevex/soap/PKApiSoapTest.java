package com.beldevex.soap;

import static com.beldevex.soap.SoapCalls.json;
import static com.beldevex.soap.SoapCalls.parse;
import static com.beldevex.soap.SoapCalls.soap;
import static com.beldevex.soap.SoapCalls.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.ESoapNotAvailable;
import com.beldevex.server.soap.IPKApi;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.PKApi;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.soap.WhereExpr;

/**
 * SOAP and JSON calls of the PKApi service, decoded, called by reflection and answered, with the
 * server side of PKApi (doCollectionView, doModification) answering from the test.
 */
public class PKApiSoapTest {

	private final List<Object> m_requests = new ArrayList<Object>();
	private LongListResponse m_cvResponse;
	private RuntimeException m_failure;
	private InterfaceDescriptionGenerator m_gen;
	private InterfaceDescription m_desc;
	private RequestHandler m_handler;
	private PKApi m_api;

	@Before
	public void setUp() {
		m_api = new PKApi() {
			@Override
			public LongListResponse doCollectionView(CollectionViewRequest req) {
				m_requests.add(req);
				if(null != m_failure)
					throw m_failure;
				return m_cvResponse;
			}

			@Override
			public ModificationResponse doModification(ModificationRequest req) {
				m_requests.add(req);
				ModificationResponse res = new ModificationResponse();
				res.getIdMap().put("new:1", 42L);
				return res;
			}
		};
		m_gen = new InterfaceDescriptionGenerator(SoapCalls.NS, "PKApi");
		m_desc = m_gen.parse(null, IPKApi.class, IPKApi.class.getPackage());
		m_handler = new RequestHandler(m_gen, m_desc, new RequestHandler.ReflectServiceInvoker(m_api));
		try {
			m_api.initServlet(null);
		} catch (javax.servlet.ServletException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void soapCollectionViewDecodesTypedValuesAndWritesTypedCells() throws Exception {
		m_cvResponse = new LongListResponse(new String[] { "id", "name" });
		m_cvResponse.addRow(new Object[] { 7L, null });

		Document resp = soap(m_handler, "<tns:doCollectionView><arg0>"
				+ "<headers/><scheme xsi:type='tns:SessionAuthScheme'><session>s1</session></scheme>"
				+ "<limit>10</limit><target>x.FT</target><parentId>5</parentId>"
				+ "<where><entry><key xsi:type='xsd:string'>status</key><value xsi:type='xsd:int'>1</value></entry></where>"
				+ "<whereExprs><item xsi:type='tns:WhereExpr.ExprIn'><columnName>id</columnName>"
				+ "<vals><item xsi:type='xsd:long'>3</item><item xsi:type='xsd:long'>4</item></vals></item></whereExprs>"
				+ "<orderBy><item xsi:type='tns:CollectionViewRequest.DescField'><field>name</field></item></orderBy>"
				+ "</arg0></tns:doCollectionView>");

		CollectionViewRequest req = (CollectionViewRequest) m_requests.get(0);
		assertEquals("s1", ((SessionAuthScheme) req.getScheme()).getSession());
		assertEquals(10, req.getLimit());
		assertEquals(Long.valueOf(5), req.getParentId());
		assertEquals(Integer.valueOf(1), req.getWhere().get("status"));
		WhereExpr.ExprIn in = (WhereExpr.ExprIn) req.getWhereExprs().get(0);
		assertEquals("id", in.getColumnName());
		assertEquals(4L, in.getVals()[1]);
		assertEquals("name", ((CollectionViewRequest.DescField) req.getOrderBy().get(0)).getField());

		Element values = (Element) resp.getElementsByTagNameNS("*", "values").item(0);
		Element first = (Element) values.getElementsByTagName("item").item(0);
		Element second = (Element) values.getElementsByTagName("item").item(1);
		assertEquals("xsd:long", first.getAttributeNS(RequestHandler.XSI_NS, "type"));
		assertEquals("7", first.getTextContent());
		assertEquals("true", second.getAttributeNS(RequestHandler.XSI_NS, "nil"));
	}

	@Test
	public void failedCallGivesSoapFaultWithTheException() throws Exception {
		m_failure = new ESoapNotAvailable();

		Document resp = soap(m_handler, "<tns:doCollectionView><arg0><target>x</target></arg0></tns:doCollectionView>");

		assertEquals("soapenv:Server", text(resp, "faultcode"));
		assertEquals(ESoapNotAvailable.class.getName(), text(resp, "exception"));
		assertEquals("soapenv:Client", text(soap(m_handler, "<tns:noSuchOp/>"), "faultcode"));
	}


	/**
	 * Runs PKApi.doRequest as the servlet does; returns the response body.
	 */
	private byte[] http(final String query, final String contentType, String body) throws Exception {
		final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body.getBytes("UTF-8"));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final javax.servlet.ServletInputStream sin = new javax.servlet.ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(javax.servlet.ReadListener l) {
			}
		};
		final javax.servlet.ServletOutputStream sout = new javax.servlet.ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(javax.servlet.WriteListener l) {
			}
		};
		javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletRequest.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
						if("getQueryString".equals(m.getName()))
							return query;
						if("getContentType".equals(m.getName()))
							return contentType;
						if("getInputStream".equals(m.getName()))
							return sin;
						if("getRequestURL".equals(m.getName()))
							return new StringBuffer("http://host/soap");
						return null;
					}
				});
		javax.servlet.http.HttpServletResponse resp = (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletResponse.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
						return "getOutputStream".equals(m.getName()) ? sout : null;
					}
				});
		m_api.doRequest(req, resp);
		return out.toByteArray();
	}

	@Test
	public void jsonCollectionViewTakesTypedBeansAndAnswersTheTable() throws Exception {
		m_cvResponse = new LongListResponse(new String[] { "id" });
		m_cvResponse.addRow(new Object[] { 7L });

		String res = new String(http(null, "text/json", "{\"method\":\"doCollectionView\",\"params\":{\"arg0\":{\"target\":\"x.FT\","
				+ "\"scheme\":{\"@type\":\"SessionAuthScheme\",\"session\":\"s1\"},\"columns\":[\"id\"]}}}"), "UTF-8");

		CollectionViewRequest req = (CollectionViewRequest) m_requests.get(0);
		assertEquals("s1", ((SessionAuthScheme) req.getScheme()).getSession());
		assertEquals("id", req.getColumns().get(0));
		assertTrue(res, res.startsWith("{\"result\":{"));
		assertTrue(res, res.contains("\"colNames\":[\"id\"]"));
		assertTrue(res, res.contains("\"values\":[7]"));
		assertTrue(json(m_handler, "{\"method\":\"nope\"}").contains("\"type\":\"" + RequestHandler.EBadRequest.class.getName()));
	}

	@Test
	public void wsdlDescribesTheOperationsAndTheirTypes() throws Exception {
		Document wsdl = parse(http("wsdl", null, ""));

		List<String> ops = new ArrayList<String>();
		NodeList l = wsdl.getElementsByTagNameNS(InterfaceDescriptionGenerator.WSDL_NS, "operation");
		for(int i = 0; i < l.getLength(); i++)
			if("portType".equals(l.item(i).getParentNode().getLocalName()))
				ops.add(((Element) l.item(i)).getAttribute("name"));
		assertEquals("[doCollectionView, doModification, insert, login, select, update]", ops.toString());

		List<String> types = new ArrayList<String>();
		String modificationSeq = null;
		String cvrBase = null;
		l = wsdl.getElementsByTagNameNS(InterfaceDescription.XSD_NS, "complexType");
		for(int i = 0; i < l.getLength(); i++) {
			Element ct = (Element) l.item(i);
			types.add(ct.getAttribute("name"));
			NodeList ext = ct.getElementsByTagNameNS(InterfaceDescription.XSD_NS, "extension");
			if("CollectionViewRequest".equals(ct.getAttribute("name")))
				cvrBase = ((Element) ext.item(0)).getAttribute("base");
			if("ModificationRequest".equals(ct.getAttribute("name"))) {
				NodeList els = ct.getElementsByTagNameNS(InterfaceDescription.XSD_NS, "element");
				modificationSeq = "";
				for(int k = 0; k < els.getLength(); k++)
					modificationSeq += ((Element) els.item(k)).getAttribute("name") + " ";
			}
		}
		assertTrue(types.toString(), types.containsAll(java.util.Arrays.asList("CLOBValue", "ClientId", "VUnknown",
				"CollectionViewRequest.DescField", "WhereExpr.ExprIn", "PlainAuthScheme", "ArrayOfAnyType", "Map")));
		assertEquals("tns:LongListRequest", cvrBase);
		assertEquals("parentId ops parentOf ", modificationSeq);
		assertEquals("http://host/soap", ((Element) wsdl.getElementsByTagNameNS(
				InterfaceDescriptionGenerator.WSDL_SOAP_NS, "address").item(0)).getAttribute("location"));
	}
}

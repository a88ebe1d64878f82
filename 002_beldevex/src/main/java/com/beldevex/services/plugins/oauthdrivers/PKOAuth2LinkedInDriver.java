package com.beldevex.services.plugins.oauthdrivers;

import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.services.plugins.oauthdrivers.api.linkedin.LinkedInApi20;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PKOAuth2LinkedInDriver implements IPKOAuth2Driver {
	private static final String SCOPE = "r_basicprofile r_emailaddress";
	private static final String REQUEST_URL = "https://api.linkedin.com/v1/people/~?oauth2_access_token=%s";
	private static final String REQUEST_URL2 = "https://api.linkedin.com/v1/people/~/email-address?oauth2_access_token=%s";
	
	@Override
	public String getAuthCodeParamName() {
		return "code";
	}

	private OAuthService getService(OAuthContext context){
        return new ServiceBuilder()
        		.provider(LinkedInApi20.class)
        		.apiKey(context.getApiKey())
        		.apiSecret(context.getApiSecret())
        		.scope(SCOPE)
        		.callback(context.getCallbackUrl())
        		.build();
	}


	@Override
	public String getAuthorizationUrl(final OAuthContext context) {
		OAuthService service = getService(context);
		return service.getAuthorizationUrl(null);
	}

	@Override
	public OAuthUserInfo verify(final OAuthContext context, final String authCode) {
		OAuthService service = getService(context);
		Verifier verifier = new Verifier(authCode);
		Token accessToken = service.getAccessToken(null, verifier);
		
		OAuthUserInfo result = new OAuthUserInfo(null, null, null, null);
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, String.format(REQUEST_URL, accessToken.getToken()));
			service.signRequest(accessToken, request);
			addUserInfo(result, request.send().getBody());
		}
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, String.format(REQUEST_URL2, accessToken.getToken()));
			service.signRequest(accessToken, request);
			addEmailInfo(result, request.send().getBody());
		}
		return result;
	}
	private Document parseXml(String xml) {
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// responses never carry a DTD; refusing one blocks external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		try {
			String replacement = " ";
			// replace characters that are not allowed in XML
			xml = xml.replaceAll("[^\u0009\r\n\u0020-\uD7FF\uE000-\uFFFD\\x{10000}-\\x{10FFFF}]", replacement);
			byte[] bytes = xml.getBytes("UTF-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			try {
				return builder.parse(bais);
			} catch (SAXException e) {
				throw new RuntimeException("Unexpected answer from LinkedIn: " + xml);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void addUserInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			Document doc = parseXml(responseBody);
			NodeList children = doc.getDocumentElement().getChildNodes();
			String first = "";
			String last = "";
			for (int i = 0; i < children.getLength(); i++) {
				if ("first-name".equals(children.item(i).getNodeName())) {
					first = children.item(i).getFirstChild().getNodeValue();
				} else if ("last-name".equals(children.item(i).getNodeName())) {
					last = children.item(i).getFirstChild().getNodeValue();
				}
			}
			StringBuilder fullName = new StringBuilder();
			if (first.length() > 0) {
				fullName.append(first);
			}
			if (last.length() > 0) {
				if (fullName.length() > 0) {
					fullName.append(" ");
				}
				fullName.append(last);
			}
			userInfo.setUserName(fullName.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	private void addEmailInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			Document doc = parseXml(responseBody);
			userInfo.setEmail(doc.getDocumentElement().getFirstChild().getNodeValue());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

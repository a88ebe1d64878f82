package com.beldevex.server.plugins.kernel;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.GoogleTokenScheme;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.stubs.LocalServicesPlugin;
import com.beldevex.stubs.oauth.LocalOAuth2Driver;
import com.beldevex.stubs.oauth.LocalOAuthProvider;
import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.evtanix.oauthdriver.PKEPOAuth2Drivers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Sign-in through the outside identity services, here their local stand-ins: an OAuth provider
 * reached through the driver /oauth uses, and the Google token check of the mobile client.
 */
public class LocalSignInTest extends QuickServerTest {

	private final LocalServicesPlugin m_stubs = new LocalServicesPlugin(new String[0]);
	private LocalOAuthProvider m_provider;

	public LocalSignInTest() {
		addPlugin(m_stubs);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		m_provider = LocalOAuthProvider.start(0).addClient("client-1", "secret-1");
	}

	@Override
	protected void tearDown() throws Exception {
		m_provider.stop();
		super.tearDown();
	}

	/** Opens a session as the Session dataset does for a client; returns the session id. */
	private static String openSession(AuthScheme scheme) {
		CollectionViewRequest req = new CollectionViewRequest();
		req.setScheme(scheme);
		req.setTarget(Session.class.getName());
		req.setColumns(Arrays.asList(new String[]{Session.f_session.getName()}));
		req.setParentId(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());
		LongListResponse res = (LongListResponse) new CollectionViewRequestHandler().execute(req);
		return (String) res.getCell(0, 0);
	}

	private static String query(String url, String name) throws Exception {
		for (String pair : new URL(url).getQuery().split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	public void testOAuthProviderSignIn() throws Exception {
		PKEPOAuth2Drivers ep = (PKEPOAuth2Drivers) getServer().getExtensionPoint(PKEPOAuth2Drivers.class);
		IPKOAuth2Driver driver = (IPKOAuth2Driver) ep.getExtension(LocalOAuth2Driver.class).getInstance();
		OAuthContext ctx = new OAuthContext();
		ctx.setProviderKey("local");
		ctx.setApiKey("client-1");
		ctx.setApiSecret("secret-1");
		ctx.setCallbackUrl("http://127.0.0.1:8080/oauth");

		// the browser follows the redirect, then signs in on the provider's form
		String authUrl = driver.getAuthorizationUrl(ctx);
		assertEquals(200, ((HttpURLConnection) new URL(authUrl).openConnection()).getResponseCode());
		HttpURLConnection post = (HttpURLConnection) new URL(m_provider.getBaseUrl() + "/authorize").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		String form = "client_id=client-1&redirect_uri=" + URLEncoder.encode(query(authUrl, "redirect_uri"), "UTF-8")
				+ "&email=" + URLEncoder.encode("ann.oauth@example.org", "UTF-8") + "&name=Ann+OAuth";
		OutputStream out = post.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(302, post.getResponseCode());
		String callback = post.getHeaderField("Location");
		assertTrue(callback.startsWith("http://127.0.0.1:8080/oauth?"));

		OAuthUserInfo info = driver.verify(ctx, query(callback, driver.getAuthCodeParamName()));
		assertEquals("ann.oauth@example.org", info.getEmail());
		assertEquals("Ann OAuth", info.getUserName());

		// the test server parameters resolve an OAuth id "name:email:picture:provider"
		String sid = openSession(new OAuthScheme(info.getUserName() + ":" + info.getEmail() + "::Local sign-in"));
		assertTrue(sid.length() > 0);
		assertNotNull(SrvApiAlgs.getIDbUser().queryUserRecByKeyOrMail("ann.oauth@example.org"));
	}

	public void testGoogleTokenSignIn() {
		m_stubs.getGoogleTokens().addToken("mobile-token-1", 60000);
		GoogleTokenScheme scheme = new GoogleTokenScheme();
		scheme.setToken("mobile-token-1");
		scheme.setEmail("bob.mobile@example.org");
		scheme.setDisplayName("Bob Mobile");

		assertTrue(openSession(scheme).length() > 0);
		assertNotNull(SrvApiAlgs.getIDbUser().queryUserRecByKeyOrMail("bob.mobile@example.org"));
	}

	public void testUnknownGoogleTokenRefused() {
		GoogleTokenScheme scheme = new GoogleTokenScheme();
		scheme.setToken("never-issued");
		scheme.setEmail("eve@example.org");
		scheme.setDisplayName("Eve");
		try {
			openSession(scheme);
			fail("a token the validator was not given signed in");
		} catch (EAuth.ESessionNotFound e) {
			assertNull(SrvApiAlgs.getIDbUser().queryUserRecByKeyOrMail("eve@example.org"));
		}
	}
}

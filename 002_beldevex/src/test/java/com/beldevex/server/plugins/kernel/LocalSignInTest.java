package com.beldevex.server.plugins.kernel;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.GoogleTokenScheme;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.stubs.LocalServicesPlugin;

import java.util.Arrays;

/**
 * Sign-in with an identity checked by an outside service: an OAuth provider's verified user, and
 * the mobile client's Google token (checked by the Google-token stand-in).
 */
public class LocalSignInTest extends QuickServerTest {

	private final LocalServicesPlugin m_stubs = new LocalServicesPlugin(new String[0]);

	public LocalSignInTest() {
		addPlugin(m_stubs);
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

	public void testOAuthSignInRegistersUser() {
		// the test server parameters resolve an OAuth id "name:email:picture:provider", as
		// ServerInstance resolves the id /oauth stored for the provider's verified user
		String sid = openSession(new OAuthScheme("Ann OAuth:ann.oauth@example.org::Local sign-in"));
		assertTrue(sid.length() > 0);
		assertNotNull(SrvApiAlgs.getIDbUser().queryUserRecByKeyOrMail("ann.oauth@example.org"));
	}

	public void testGoogleTokenSignIn() {
		m_stubs.getGoogleTokens().addToken("mobile-token-1", "bob.mobile@example.org", getSrvApiEmu().getGoogleClientId(), 60000);
		GoogleTokenScheme scheme = new GoogleTokenScheme();
		scheme.setToken("mobile-token-1");
		scheme.setEmail("bob.mobile@example.org");
		scheme.setDisplayName("Bob Mobile");

		assertTrue(openSession(scheme).length() > 0);
		assertNotNull(SrvApiAlgs.getIDbUser().queryUserRecByKeyOrMail("bob.mobile@example.org"));
	}

	public void testGoogleTokenSignsInOnlyItsOwnUser() {
		m_stubs.getGoogleTokens().addToken("mobile-token-2", "carl.mobile@example.org", getSrvApiEmu().getGoogleClientId(), 60000);
		m_stubs.getGoogleTokens().addToken("mobile-token-4", "dora.mobile@example.org", getSrvApiEmu().getGoogleClientId(), 60000);
		GoogleTokenScheme scheme = new GoogleTokenScheme();
		scheme.setToken("mobile-token-2");
		scheme.setEmail("carl.mobile@example.org");
		scheme.setDisplayName("Carl Mobile");
		openSession(scheme);

		// Dora's token with Carl's email
		scheme.setToken("mobile-token-4");
		try {
			openSession(scheme);
			fail("a token signed in as a user it was not issued for");
		} catch (EAuth.ESessionNotFound e) {
		}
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

package com.beldevex.server.srvapi.license;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class LicenseSignatureTest {

	private static License load(byte[] key, String props) throws Exception {
		License l = new License();
		l.load(key, key, new ByteArrayInputStream(props.getBytes("ISO-8859-1")));
		return l;
	}

	@Test
	public void unsignedOrWronglySignedLicenseIsReplacedByTheDefault() throws Exception {
		License unsigned = new License();
		unsigned.load(new ByteArrayInputStream("version=2\ncompany=ACME\nusers=500\n".getBytes("ISO-8859-1")));
		assertEquals(License.DEFAULT_LICENSE_NAME, unsigned.getCompany());

		License forged = new License();
		forged.load(new ByteArrayInputStream("version=2\ncompany=ACME\nusers=500\nsignature=QUJDRA==\n".getBytes("ISO-8859-1")));
		assertEquals(License.DEFAULT_LICENSE_NAME, forged.getCompany());

		License garbage = new License();
		garbage.load(new ByteArrayInputStream("version=2\ncompany=ACME\nsignature=%%%=\n".getBytes("ISO-8859-1")));
		assertEquals(License.DEFAULT_LICENSE_NAME, garbage.getCompany());
	}

	@Test
	public void signatureVerifiesWithItsKeyAndFailsOnChangedFields() throws Exception {
		// a key pair made for this test only; the product keys are not touched
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		License l = new License();
		l.setCompany("ACME");
		l.setUsers(500);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		l.store(kp.getPrivate().getEncoded(), out, "test");
		String stored = new String(out.toByteArray(), "ISO-8859-1");
		byte[] pub = kp.getPublic().getEncoded();

		assertEquals("ACME", load(pub, stored).getCompany());
		assertEquals(License.DEFAULT_LICENSE_NAME, load(pub, stored.replace("users=500", "users=900")).getCompany());
	}
}

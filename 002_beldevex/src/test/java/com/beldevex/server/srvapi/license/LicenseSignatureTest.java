package com.beldevex.server.srvapi.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LicenseSignatureTest {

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

		// a signature of the key's length: the product key is read and the check itself says no
		String wrong = java.util.Base64.getEncoder().encodeToString(new byte[128]);
		assertFalse(LicenseSignature.verifySignature(unsigned, LicenseConst.OPEN_KEY_BYTES_V2(), wrong));
		assertFalse(LicenseSignature.verifySignature(unsigned, LicenseConst.OPEN_KEY_BYTES_V1(), wrong));
	}
}

/*
 * Signs and verifies licenses with RSA keys. getLicenseBytes flattens a license's properties,
 * except the signature entry, into UTF-8 bytes. getSignature signs those bytes with a PKCS#8
 * private key and returns MIME Base64 text, and verifySignature checks such text against an X.509
 * public key. Before any cryptography, verifySignature hashes the signature string through
 * signatureHash and rejects it at once if the result is in a fixed static list. Key-parsing
 * failures are rethrown as IOException.
 */
package com.beldevex.server.srvapi.license;

import com.beldevex.server.plugins.kernel.MsgDigests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.NoSuchPaddingException;

public class LicenseSignature {

	/**
	 * Salted hashes of signature strings that verifySignature must reject; filled once when the
	 * class loads and matched against signatureHash output by exact string equality.
	 */
	private static ArrayList<String> m_incorrectSignatureHashs = new ArrayList<String>();
	static {
		m_incorrectSignatureHashs.add("md5    CSoWhfDUUsBqJyR6qGwj5Q==");
		m_incorrectSignatureHashs.add("md5    x3BYiV+Vzuq50khkpFuu1Q==");
		m_incorrectSignatureHashs.add("md5    47EYmiDTWdwx6wSc/BxMKw==");
		m_incorrectSignatureHashs.add("md5    Y0ZoM60ZIiuoXUn0y4kXHw==");
		m_incorrectSignatureHashs.add("md5    TnE8N5Jh3Zq80gDVlwnX5A==");
		m_incorrectSignatureHashs.add("md5    BF1jrl98p8OPFcYKjOVAxA==");
		m_incorrectSignatureHashs.add("md5    +T7km4oRJWHRgnwQXo040g==");
		m_incorrectSignatureHashs.add("md5    AcWs4OufKAuV174jxeUqNQ==");
		m_incorrectSignatureHashs.add("md5    pxlkTx5wLhXm7ifUTt7RmQ==");
		m_incorrectSignatureHashs.add("md5    S2X9fwdmLd+FbmFd5Dcf8A==");
		m_incorrectSignatureHashs.add("md5    mVTpY+hLhrctOFpWTIx0lg==");
		m_incorrectSignatureHashs.add("md5    LFzgTBePcwC41bGQrppHGw==");
		m_incorrectSignatureHashs.add("md5    BNlGMVQ5+naLzX51roFvvw==");
		m_incorrectSignatureHashs.add("md5    3DYy18vs3mG4kdXK7E/C7w==");
		m_incorrectSignatureHashs.add("md5    baHnh+1xMbSxLhlt8g9ewg==");
		m_incorrectSignatureHashs.add("md5    b8xHwJJMVLDu2PekMrBuYg==");
		m_incorrectSignatureHashs.add("md5    xJctABfKONvAkntcrlivDg==");
		m_incorrectSignatureHashs.add("md5    oRRjjQnyBwUQtN8if/sIfA==");
		m_incorrectSignatureHashs.add("md5    //z9qNhSzlkTtTFtO3vahQ==");
		m_incorrectSignatureHashs.add("md5    gM8Wzye1Dr8YDOrEvVilBw==");
	}

	/**
	 * Prefixes the signature text with a fixed salt and returns its MD5 hash as text from
	 * MsgDigests; the list above only matches while this prefix and the output format stay
	 * unchanged.
	 */
	public static String signatureHash(String sig) {
		MsgDigests.MD5Digest md5 = new MsgDigests.MD5Digest();
		return md5.getHashAsString("zbbklhqwejas wfgslkasdofwier qwe" + sig);
	}
	
	// PKCS#8 private key, X.509 public key; a key that can't be read gives IOException, as before
	private static PrivateKey unwrapPrivateKey(byte[] publisherPrivateKey) throws IOException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(publisherPrivateKey));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static PublicKey unwrapPublicKey(byte[] publisherPublicKey) throws IOException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publisherPublicKey));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Appends each property key directly followed by its value, with no separator, and skips
	 * License.SIGNATURE_KEY so the stored signature never signs itself; the order is whatever the
	 * properties enumeration yields, and signer and verifier must see the same order. Example:
	 * {a=1, b=2} becomes "a1b2" or "b2a1".
	 */
	private static byte[] getLicenseBytes(License license) {
		String signatureStr = "";

		Enumeration keys = license.getProps().keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			if (License.SIGNATURE_KEY.equals(key))
				continue;

			signatureStr += key + license.getProps().getProperty(key);
		}

		try {
			return signatureStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

	public static String getSignature(License license, byte[] publisherPrivateKey)
			throws IOException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchPaddingException, SignatureException {

		PrivateKey privateKey = unwrapPrivateKey(publisherPrivateKey);

		Signature sig = Signature.getInstance("MD5withRSA");

		sig.initSign(privateKey);
		sig.update(getLicenseBytes(license));
		byte[] signature = sig.sign();

		// The MIME encoder wraps output at 76 characters with bare newlines; the MIME decoder in
		// verifySignature ignores those line breaks.
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(signature);
	}

	public static boolean verifySignature(License license, byte[] publisherPublicKey,
			String signatureStr) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, SignatureException {

		// A listed signature is rejected before decoding or key parsing, so it fails even if it
		// would verify cryptographically.
		if (m_incorrectSignatureHashs.contains(signatureHash(signatureStr)))
			return false;
		
		byte[] signature;

		try {
			// Malformed Base64 surfaces as IOException, the same as key-parsing failures.
			signature = java.util.Base64.getMimeDecoder().decode(signatureStr);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}

		byte[] licenseBytes = getLicenseBytes(license);

		PublicKey publicKey = unwrapPublicKey(publisherPublicKey);

		Signature sig = Signature.getInstance("MD5withRSA");

		sig.initVerify(publicKey);
		sig.update(licenseBytes);

		return sig.verify(signature);
	}

	/**
	 * Verifies against the signature stored in the license itself.
	 */
	public static boolean verifySignature(License license, byte[] publisherPublicKey) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, SignatureException {

		String signatureStr = license.getSignature();
		
		return verifySignature(license, publisherPublicKey, signatureStr);
	}

}

/*
 * Supplies the hash algorithms used for password hashes. A hash string is the algorithm name
 * padded to 7 characters followed by the Base64 digest, and getDigest reads those first 7
 * characters back to pick the algorithm. Index 2, the PBKDF2 digest, is the current one.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.auth.IMsgDigests;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.Base64;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class MsgDigests implements IMsgDigests {
	
	public static class BasicDigest implements IMsgDigest {
		
		protected String m_paddedPrefix;

		public String getPrefix() {
			return getName();
		}

		/**
		 * Pads the prefix with spaces to 7 characters and caches it, e.g. "md5" becomes "md5" plus
		 * four spaces and "pbkdf2" gains one; longer names are left as they are.
		 */
		public String getPaddedPrefix() {
			if (null==m_paddedPrefix){
				StringBuilder sb = new StringBuilder(getPrefix());
				while (sb.length()<7){
					sb.append(' ');
				}
				m_paddedPrefix = sb.toString();
			}
			return m_paddedPrefix;
		}

		public String getName() {
			return null;
		}

		public byte[] getHash(String src) {
			MessageDigest md = getMessageDigest();

			try {
				md.update(src.getBytes("UTF-8"));
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			
			return md.digest();
		}

		public String getHashAsString(String src) {
			return getPaddedPrefix()+Base64.encodeBytes(getHash(src));
		}

		public MessageDigest getMessageDigest(){
			MessageDigest md;
			try {
				// The name is passed to MessageDigest.getInstance, whose algorithm lookup ignores
				// case, so "md5" and "sha-1" resolve to MD5 and SHA-1.
				md = MessageDigest.getInstance(getName());
				return md;
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			return null;
		}
		
	}
	
	public static class MD5Digest extends BasicDigest {
		public String getName() {
			return "md5";
		}	
	}
	
	public static class SHA1Digest extends BasicDigest {
		public String getName() {
			return "sha-1";
		}	
	}
	
	/**
	 * Slow, iterated hash for passwords. The user's salt is already in front of the password in
	 * src, so the derivation salt is the fixed name.
	 */
	public static class PBKDF2Digest extends BasicDigest {
		public String getName() {
			return "pbkdf2";
		}

		public byte[] getHash(String src) {
			try {
				// Iteration count and key length are fixed at 310000 and 256 bits, so changing
				// either would stop every stored pbkdf2 hash from matching.
				return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
						.generateSecret(new PBEKeySpec(src.toCharArray(), getName().getBytes("UTF-8"), 310000, 256)).getEncoded();
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			return null;
		}
	}
	
	// New passwords get the last one; a stored md5 or sha-1 hash is still checked by its prefix.
	protected static IMsgDigest[] m_digests = new IMsgDigest[]{new MD5Digest(), new SHA1Digest(), new PBKDF2Digest()};
	protected static int m_currentDigest = 2;
	
	
	public IMsgDigest getCurrentDigest() {
		return m_digests[m_currentDigest];
	}

	public int getCurrentDigestIndex() {
		return m_currentDigest;
	}

	public IMsgDigest getDigest(String hash) throws EDigestNotFound {
		// Reads at most 7 characters and trims the padding, e.g. "sha-1  xyz..." gives "sha-1"; a
		// hash of 7 characters or fewer is used whole, and no match throws EDigestNotFound.
		String name = hash.length()>7?hash.substring(0, 7):hash;
		name = name.trim();
		for (int i = 0; i < m_digests.length; i++) {
			if (m_digests[i].getName().equalsIgnoreCase(name))
				return m_digests[i];
		}
		throw new EDigestNotFound(name);
	}

	public IMsgDigest[] getDigests() {
		return m_digests;
	}

	
}

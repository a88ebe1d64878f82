/*
 * Holds an RSA private and public key pair and converts it to and from bytes. The createInstance
 * overloads either generate a fresh pair, restore one written by serialize through Java object
 * serialization, or unwrap each key from wrapped bytes with an RSA Cipher. The constructor is
 * private, so these factories are the only way to get an instance.
 */
package com.beldevex.server.srvapi.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class LicenseKeys implements Serializable {

    private static final long serialVersionUID = 2124856020927675220L;
    private PrivateKey m_privateKey;
    private PublicKey m_publicKey;
    

    private LicenseKeys(PrivateKey privateKey, PublicKey publicKey) {
        m_privateKey = privateKey;
        m_publicKey = publicKey;
    }
    
    public PrivateKey getPrivateKey() {
        return m_privateKey;
    }

    public PublicKey getPublicKey() {
        return m_publicKey;
    }

    /**
     * Writes this whole object, both keys included, with Java serialization;
     * createInstance(byte[]) reads it back.
     */
    public byte[] serialize() throws IOException{
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(b);
        os.writeObject(this);
        return b.toByteArray();
    }
    
    public static LicenseKeys createInstance() throws NoSuchAlgorithmException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // RSA at 1024 bits; the modulus size also fixes the length of signatures made with the
        // private key.
        g.initialize(1024);
        KeyPair keys = g.generateKeyPair();
        LicenseKeys kk = new LicenseKeys(keys.getPrivate(), keys.getPublic());
        return kk;
    }
    
    public static LicenseKeys createInstance(byte[] serialized) throws IOException, ClassNotFoundException  {
        ByteArrayInputStream b = new ByteArrayInputStream(serialized);
        ObjectInputStream is = new ObjectInputStream(b);
        // The cast throws ClassCastException if the stream holds a different type, and reading
        // fails unless serialVersionUID matches the one used when writing.
        LicenseKeys result = (LicenseKeys)is.readObject();
        return result;
    }
        
    public static LicenseKeys createInstance(byte[] privateKey, byte[] publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA");
        // Each key is unwrapped with the matching key type: PRIVATE_KEY for the first array,
        // PUBLIC_KEY for the second.
        return new LicenseKeys(
                (PrivateKey)cipher.unwrap(privateKey, "RSA", Cipher.PRIVATE_KEY),
                (PublicKey)cipher.unwrap(publicKey, "RSA", Cipher.PUBLIC_KEY));
    }
}

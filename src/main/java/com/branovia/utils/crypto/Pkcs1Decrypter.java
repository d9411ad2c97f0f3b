package com.branovia.utils.crypto;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Decrypt PKCS#1 encrypted text with unencrypted private key.
 */
public class Pkcs1Decrypter {
    private static final Pattern PKCS_1_ALG_PATTERN = Pattern.compile("-----BEGIN (\\w+) PRIVATE KEY-----");

    public String decrypt(String encryptedText, String pk, String pkPassword) {
        try {
            return doDecrypt(encryptedText, pk, pkPassword);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Pkcs1DecryptionException("Failed to decrypt encrypted password", e);
        }
    }

    private String doDecrypt(String encryptedText, String pk, String pkPassword) throws GeneralSecurityException {
        assertNoSupportForPkPasswordYet(pkPassword);

        SecurityProviderInitializerHack.ensureBouncyCastleProvider();
        PrivateKey derEncodedPrivateKey = readPrivateKey(pk);
        return decrypt(encryptedText, derEncodedPrivateKey);
    }

    private void assertNoSupportForPkPasswordYet(String pkPassword) {
        if (pkPassword != null) {
            throw new Pkcs1DecryptionException("No support yet for AWS Windows admin accounts with encrypted private keys");
        }
    }


    private PrivateKey readPrivateKey(String privateKey)
                throws NoSuchAlgorithmException, InvalidKeySpecException {

        String pkAlg = extractAlgorithmFromPkcs1Header(privateKey);

        privateKey = privateKey.replace("-----BEGIN "+pkAlg+" PRIVATE KEY-----", "");
        privateKey = privateKey.replace("-----END "+pkAlg+" PRIVATE KEY-----", "");
        privateKey = privateKey.trim();

        // After removing the PK header and footer, decode the PK content
        byte[] der = Base64.getMimeDecoder().decode(privateKey);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(der);
        KeyFactory keyFactory = KeyFactory.getInstance(pkAlg);

        return keyFactory.generatePrivate(keySpec);
    }

    private String extractAlgorithmFromPkcs1Header(String privateKey) {
        Matcher mather = PKCS_1_ALG_PATTERN.matcher(privateKey);
        if (!mather.find()) {
            throw new IllegalArgumentException("Not a PKCS11 private key");
        }

        String pkAlg = mather.group(1);
        return pkAlg;
    }

    private String decrypt(String encryptedText, PrivateKey privateKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm() + "/NONE/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] cipherText = Base64.getMimeDecoder().decode(encryptedText);
        byte[] plainText = cipher.doFinal(cipherText);

        return new String(plainText, Charset.forName("UTF-8"));
    }

    private static final class SecurityProviderInitializerHack {
        static {
            Security.addProvider(new BouncyCastleProvider());
        }

        public static void ensureBouncyCastleProvider() {
            /* don't do anything here, but ensure the class is initialized. */
        }
    }
}

package com.branovia.management.securestrings.services;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.utils.crypto.Obfuscator;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Encrypts with AES under the installation's keys. secure gives the same content for the same text
 * (its IV is derived from key and text), so callers can compare secured values to find a change;
 * obfuscateSecure uses a random IV. Both forms are IV followed by cipher text, in base64, and read
 * back with Obfuscator.
 */
@Service
public class SecureStringServiceImpl implements SecureStringService {

    /**
     * The IV is the first 16 of the 32 HMAC-SHA256 bytes, which matches the 16-byte AES block.
     */
    private static final int IV_LEN_BYTES = 16;

    @Autowired
    private ApplicationKeyDaoRepository applicationKeyDaoRepository;

    @Override
    public String read(SecureString secureStringObject) {
        return decrypt(secureStringObject, applicationKeyDaoRepository.getKey());
    }

    @Override
    public String readConstantKey(SecureString secureStringObject) {
        return decrypt(secureStringObject, applicationKeyDaoRepository.getConstantKey());
    }

    @Override
    public String obfuscateRead(String encryptedContent) {
        return new Obfuscator(applicationKeyDaoRepository.getKey()).deObfuscate(encryptedContent);
    }

    @Override
    public SecureString secure(String plainText) {
        return new SecureString(encrypt(plainText, applicationKeyDaoRepository.getKey()));
    }

    @Override
    public SecureString secureUsingConstantKey(String plainText) {
        return new SecureString(encrypt(plainText, applicationKeyDaoRepository.getConstantKey()));
    }

    @Override
    public String obfuscateSecure(String plainText) {
        return new Obfuscator(applicationKeyDaoRepository.getKey()).obfuscate(plainText);
    }

    private static String decrypt(SecureString secureStringObject, String key) {
        String content = secureStringObject == null ? null : secureStringObject.getEncryptedContent();
        if (content == null || content.isEmpty()) {
            return content;
        }
        return new Obfuscator(key).deObfuscate(content);
    }

    private static String encrypt(String plainText, String key) {
        // Null text gives null content, and secure then wraps that null in a SecureString instead
        // of returning null.
        if (plainText == null) {
            return null;
        }
        try {
            // The decoded key is used both as the HMAC key and as the AES key; its length chooses
            // AES-128, -192 or -256, and any other length fails in cipher.init.
            byte[] keyBytes = Base64.getDecoder().decode(key);
            byte[] input = plainText.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            // For the same key and text, the HMAC, and so the IV and the whole output, is the same
            // on every call.
            byte[] iv = Arrays.copyOf(mac.doFinal(input), IV_LEN_BYTES);
            // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of text give 16 cipher
            // bytes, and 16 bytes give 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(input);
            // Layout: the IV, then the cipher text; e.g. 16 + 16 = 32 bytes for a short text,
            // which base64 turns into 44 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            // Any checked crypto failure, such as a missing algorithm or a bad key length, reaches
            // callers as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}

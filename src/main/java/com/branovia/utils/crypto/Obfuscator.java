package com.branovia.utils.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class Obfuscator {

    private static final String ENCR_ALG 	  = "AES";
    private static final String TRANSFORMATION    = "AES/CBC/PKCS5Padding";
    private static final int    IV_LEN_BYTES 	  = 16;

    private static final String CHARSET = "utf8";

    public static final int KEY_LENGTH=16;

    private static final SecureRandom random = new SecureRandom();

    private final byte[] key;

    public Obfuscator(String key) {
        this(base64ToBytes(key));
    }

    public Obfuscator(byte[] key) {
        this.key = key;
    }

    public String obfuscate(String inputString) {
        if (inputString == null) {
            return null;
        }

        byte[] inputBytes  = stringToBytes(inputString);
        byte[] resultBytes = encrypt(inputBytes);
        return bytesToBase64(resultBytes);
    }

    public String deObfuscate(String inputString) {
        if (inputString == null) {
            return null;
        }

        byte[] inputBytes  = base64ToBytes(inputString);
        byte[] resultBytes = decrypt(inputBytes);

        return bytesToString(resultBytes);
    }

    private byte[] encrypt(byte[] inputBytes) {
        try {
            byte[] iv = new byte[IV_LEN_BYTES];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(getSecretKey(), ENCR_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(inputBytes);

            byte[] result =  new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);

            return result;
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException 
                        | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] decrypt(byte[] input) {
        if (input.length < IV_LEN_BYTES) {
            throw new IllegalArgumentException("Input is too short (" + input.length + ") bytes, expecting at least " + IV_LEN_BYTES);
        }

        byte[] iv = new byte[IV_LEN_BYTES];
        System.arraycopy(input, 0, iv, 0, iv.length);

        byte[] encrypted = new byte[input.length - iv.length];
        System.arraycopy(input, iv.length, encrypted, 0, encrypted.length);

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(getSecretKey(), ENCR_ALG);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(encrypted);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalArgumentException("Input is not encrypted");
        } catch (BadPaddingException e) {
            return null;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                        | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] getSecretKey() {
        return key;
    }

    private static byte[] stringToBytes(String input) {
        try {
            byte[] inputBytes = input.getBytes(CHARSET);
            return inputBytes;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        try {
            return new String(bytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String bytesToBase64(byte[] bytes) {
        return DatatypeConverter.printBase64Binary(bytes);
    }

    private static byte[] base64ToBytes(String input) {
        try {
            byte[] decoded = DatatypeConverter.parseBase64Binary(input);
            return decoded;
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException("Input is not valid base64", e);
        }
    }
}

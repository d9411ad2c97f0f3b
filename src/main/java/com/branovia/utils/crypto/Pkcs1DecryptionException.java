package com.branovia.utils.crypto;

public class Pkcs1DecryptionException extends IllegalArgumentException {
    private static final long serialVersionUID = -7689490133441593793L;

    public Pkcs1DecryptionException(String message) {
        super(message);
    }

    public Pkcs1DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}

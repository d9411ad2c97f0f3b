package com.branovia.rest.dtos;

/**
 * A REST answer that only carries a message.
 */
public class SimpleResponseDto {
    private String message;

    public String getMessage() {
        return message;
    }

    public SimpleResponseDto setMessage(String message) {
        this.message = message;
        return this;
    }
}

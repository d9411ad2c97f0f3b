package com.branovia.rest.dtos;

/**
 * The body of an error answer of the REST API.
 */
public class ErrorDto {

    private String message;

    public String getMessage() {
        return message;
    }

    public ErrorDto setMessage(String message) {
        this.message = message;
        return this;
    }
}

package com.branovia.utils.httpclient.entities;

/**
 * The different http methods implemented in this http client utility
 */
@SuppressWarnings("unused")
public enum HttpMethod {
    GET,
    POST,
    DELETE,
    PUT,
    PATCH;

}

/*
 * A Jackson string deserializer that lets the standard StringDeserializer read the value and then
 * swaps each control character for a space.
 */
package com.branovia.rest.controllers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.io.IOException;

public class UnquotedCharsRemoverDeserializer extends StringDeserializer {
    public static final String UNQUOTED_CHARS_REGEX = "\\p{Cntrl}";

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Each match is replaced one for one, so "a\tb" becomes "a b".
        return super.deserialize(p,ctxt).replaceAll(UNQUOTED_CHARS_REGEX," ");
    }
}

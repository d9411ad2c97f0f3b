/*
 * Parses Azure REST JSON responses by extracting name fields from the "value" array of list
 * responses. It also runs GET or POST calls through an AzureRestClientHelper and binds each body
 * to a given class. GET bodies are pretty-printed to standard output when debug logging is on;
 * POST bodies are not.
 */
package com.branovia.azureclient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureClientCommons {

    static final Logger logger = LoggerFactory.getLogger(AzureClientCommons.class);

    private final RuntimeMapper mapper = new RuntimeMapper();

    /**
     * Same as the three-argument form with no filter, reading the given property instead of
     * "name".
     */
    public String[] getValueNameList(final String raw, String nameProperty) {
        return getValueNamesList(raw, nameProperty, null);
    }

    public String[] getValueNamesList(final String raw) {
        return getValueNamesList(raw, "name", null);
    }

    /**
     * Expects a JSON object whose "value" array holds objects carrying nameProperty. Each element
     * that passes pred, or every element when pred is null, contributes that property as text in
     * array order, e.g. {"value":[{"name":"a"},{"name":"b"}]} yields ["a","b"].
     */
    public String[] getValueNamesList(final String raw, String nameProperty, Predicate<JsonNode> pred) {
        JsonNode tree = mapper.readTree(raw);
        JsonNode listNode = tree.get("value");
        List<String> result = new ArrayList<>(listNode.size());
        for (Iterator<JsonNode> x = listNode.elements(); x.hasNext();) {
            JsonNode node = x.next();
            if (pred != null && !pred.test(node)) {
                continue;
            }
            result.add(node.get(nameProperty).asText());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The body is printed before binding, so it shows even when binding then fails.
     */
    public <T> T getAndParseAsJson(AzureRestClientHelper helper, String path, Class<T> resultClass) {
        String result = helper.doAzureGet(path);
        debugPrintPrettifiedJson(path, result);
        return readFromJson(result, resultClass);
    }

    public <T> T postAndParseAsJson(AzureRestClientHelper helper, String path, String body, Class<T> resultClass) {
        String result = helper.doAzurePost(path, body);
        // POST responses may hold secrets (e.g. shared keys), so they are not printed.
        return readFromJson(result, resultClass);
    }

    /**
     * Jackson's IOException is rethrown unchecked, so callers need no throws clause.
     */
    private <T> T readFromJson(String result, Class<T> resultClass) {
        try {
            return mapper.readerFor(resultClass).readValue(result);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void debugPrintPrettifiedJson(final String url, final String json) {
        // Works only for debug logging:
        if (!logger.isDebugEnabled()) {
            return;
        }
        // Short bodies are not printed; an empty list such as {"value":[]} is 12 characters and
        // falls under this limit.
        if (json.length() < 20) {
            return;
        }
        try {
            JsonNode tree = mapper.reader().readTree(json);

            String pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
            // Output goes to System.out rather than the logger, framed by marker lines that carry
            // the URL.
            System.out.println("=>>>===== " + url + "====>>>>===");
            System.out.println(pretty);
            System.out.println("=<<<===<<<===<<<===<<<===<<<===<<<===<<<======");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

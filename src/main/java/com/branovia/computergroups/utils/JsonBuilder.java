/*
 * Builds a JSON filter document through chained calls that all add to one root object. The root
 * holds a single key, "$and" or "$or", mapped to an array. Each call wraps one condition as {key:
 * value} or {key: {operator: value}} and appends it to that array. The comma-splitting and "or
 * null" helpers nest their parts under their own "$or"/"$and" entry, and that entry is appended as
 * one condition. build() unwraps a lone condition, and buildAsString() then turns the null
 * placeholder into JSON null.
 */
package com.branovia.computergroups.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
    private static final String FILTER_QUERY_NE = "$ne";
    private static final String FILTER_QUERY_IN = "$in";
    private static final String FILTER_QUERY_NIN = "$nin";
    private static final String FILTER_QUERY_OR = "$or";
    private static final String FILTER_QUERY_AND = "$and";

    private static final String FILTER_LIKE_NOCASE = "$like_nocase";
    private static final String FILTER_NOT_LIKE_NOCASE = "$not_like_nocase";
    private static final String FILTER_STARTS_WITH = "$starts_with";
    private static final String FILTER_NOT_STARTS_WITH = "$not_starts_with";

    /**
     * Marker used in place of a null comparison value, since org.json's put with a null value
     * removes the key instead of storing it; only buildAsString turns the quoted marker into a
     * JSON null literal, and build() leaves it as a string.
     */
    private static final String NULL_VALUE = "NULL_VALUE";

    /**
     * Picks the operator that joins the top-level conditions; the no-argument constructor uses
     * AND.
     */
    public enum QueryType {
        AND(FILTER_QUERY_AND),
        OR(FILTER_QUERY_OR);

        private final String operator;

        QueryType(String operator) {
            this.operator = operator;
        }

        public String operator() {
            return operator;
        }
    }

    /**
     * Root object whose only key is rootOperator; its array collects every condition added by the
     * builder methods.
     */
    private final JSONObject jsonObject;
    private final String rootOperator;

    public JsonBuilder() {
        this(QueryType.AND);
    }

    /**
     * Seeds the root with an empty array so addToTheRoot and build can always fetch it by
     * rootOperator without a missing-key case.
     */
    @SneakyThrows
    public JsonBuilder(QueryType queryType) {
        rootOperator = queryType.operator();
        jsonObject = new JSONObject();
        jsonObject.put(rootOperator, new JSONArray());
    }

    /**
     * A null value is stored as the marker, so eq("os", null) gives {"os":"NULL_VALUE"} from
     * build() and {"os":null} from buildAsString().
     */
    public JsonBuilder eq(String key, String value) {
        addToTheRoot(key, value == null ? NULL_VALUE : value);
        return this;
    }

    /**
     * Unlike eq, a null value is rejected with IllegalArgumentException instead of being mapped to
     * the marker.
     */
    public JsonBuilder notEq(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_QUERY_NE, value);
        addToTheRoot(key, operatorObject);
        return this;
    }

    /**
     * Appends one condition {"$or":[{key:{"$ne":value}},{key:"NULL_VALUE"}]}, so a null key also
     * satisfies it once the marker becomes null.
     */
    public JsonBuilder notEqOrNull(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_QUERY_NE, value);
        JSONObject neq = new JSONObject();
        neq.put(key, operatorObject);
        JSONObject orNull = new JSONObject();
        orNull.put(key, NULL_VALUE);
        JSONArray neqOrNull = new JSONArray(new JSONObject[]{neq, orNull});
        addToTheRoot(FILTER_QUERY_OR, neqOrNull);
        return this;
    }

    public JsonBuilder likeNoCase(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_LIKE_NOCASE, value);
        addToTheRoot(key, operatorObject);
        return this;
    }

    public JsonBuilder notLikeNoCase(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_NOT_LIKE_NOCASE, value);
        addToTheRoot(key, operatorObject);
        return this;
    }

    /**
     * Same shape as notEqOrNull, with "$not_like_nocase" as the inner operator.
     */
    public JsonBuilder notLikeNoCaseOrNull(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_NOT_LIKE_NOCASE, value);
        JSONObject nlnc = new JSONObject();
        nlnc.put(key, operatorObject);
        JSONObject orNull = new JSONObject();
        orNull.put(key, NULL_VALUE);
        JSONArray nlncOrNull = new JSONArray(new JSONObject[]{nlnc, orNull});
        addToTheRoot(FILTER_QUERY_OR, nlncOrNull);
        return this;
    }

    public JsonBuilder startsWith(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_STARTS_WITH, value);
        addToTheRoot(key, operatorObject);
        return this;
    }

    public JsonBuilder notStartsWith(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_NOT_STARTS_WITH, value);
        addToTheRoot(key, operatorObject);
        return this;
    }

    /**
     * Splits on commas and trims each piece; "a, b" becomes
     * {"$or":[{key:{"$starts_with":"a"}},{key:{"$starts_with":"b"}}]}. One piece goes to
     * startsWith with no $or wrapper. Because split drops trailing empty strings, "a," gives one
     * piece and is handled like "a".
     */
    public JsonBuilder orStartsWith(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        final String[] values = value.split(",");
        if (values.length == 1) {
            return startsWith(key, values[0].trim());
        }
        JSONObject[] cond = new JSONObject[values.length];
        for (int i = 0; i < values.length; i++) {
            JSONObject startsWith = new JSONObject();
            startsWith.put(FILTER_STARTS_WITH, values[i].trim());
            cond[i] = new JSONObject().put(key, startsWith);
        }
        final JSONArray jsonArray = getJsonArray(cond);
        addToTheRoot(FILTER_QUERY_OR, jsonArray);
        return this;
    }

    /**
     * Same splitting as orStartsWith, but the pieces are joined with $and, because every exclusion
     * must hold; a single piece goes to notStartsWith.
     */
    public JsonBuilder andNotStartsWith(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        final String[] values = value.split(",");
        if (values.length == 1) {
            return notStartsWith(key, values[0].trim());
        }
        JSONObject[] cond = new JSONObject[values.length];
        for (int i = 0; i < values.length; i++) {
            JSONObject startsWith = new JSONObject();
            startsWith.put(FILTER_NOT_STARTS_WITH, values[i].trim());
            cond[i] = new JSONObject().put(key, startsWith);
        }
        final JSONArray jsonArray = getJsonArray(cond);
        addToTheRoot(FILTER_QUERY_AND, jsonArray);
        return this;
    }

    /**
     * Comma-separated patterns are ORed; for "x,y", a match on either "x" or "y" satisfies the
     * condition.
     */
    public JsonBuilder orLikeNoCase(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        final String[] values = value.split(",");
        if (values.length == 1) {
            return likeNoCase(key, values[0].trim());
        }
        JSONObject[] cond = new JSONObject[values.length];
        for (int i = 0; i < values.length; i++) {
            JSONObject likeNoCase = new JSONObject();
            likeNoCase.put(FILTER_LIKE_NOCASE, values[i].trim());
            cond[i] = new JSONObject().put(key, likeNoCase);
        }
        final JSONArray jsonArray = getJsonArray(cond);
        addToTheRoot(FILTER_QUERY_OR, jsonArray);
        return this;
    }

    /**
     * Each comma-separated pattern must fail to match, so the pieces are joined with $and.
     */
    public JsonBuilder andNotLikeNoCase(String key, String value) throws JSONException {
        if (value == null) {
            throw new IllegalArgumentException("NULL value is not appropriate");
        }
        final String[] values = value.split(",");
        if (values.length == 1) {
            return notLikeNoCase(key, values[0].trim());
        }

        JSONObject[] cond = new JSONObject[values.length];
        for (int i = 0; i < values.length; i++) {
            JSONObject likeNoCase = new JSONObject();
            likeNoCase.put(FILTER_NOT_LIKE_NOCASE, values[i].trim());
            cond[i] = new JSONObject().put(key, likeNoCase);
        }
        final JSONArray jsonArray = getJsonArray(cond);
        addToTheRoot(FILTER_QUERY_AND, jsonArray);
        return this;
    }

    /**
     * Varargs become the "$in" array; calling with no values gives {key:{"$in":[]}}.
     */
    public JsonBuilder in(String key, String... values) throws JSONException {
        final JSONArray jsonValue = getJsonArray(values);
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_QUERY_IN, jsonValue);
        addToTheRoot(key, operatorObject);
        return this;
    }

    public JsonBuilder notIn(String key, String... values) throws JSONException {
        final JSONArray jsonValue = getJsonArray(values);
        JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_QUERY_NIN, jsonValue);
        addToTheRoot(key, operatorObject);
        return this;
    }

    /**
     * Adds {"$and":[...]} holding the caller's ready-made condition objects as one nested
     * condition of the root.
     */
    public JsonBuilder and(JSONObject... values) throws JSONException {
        final JSONArray jsonValue = getJsonArray(values);
        addToTheRoot(FILTER_QUERY_AND, jsonValue);
        return this;
    }

    public JsonBuilder or(JSONObject... values) throws JSONException {
        final JSONArray jsonValue = getJsonArray(values);
        addToTheRoot(FILTER_QUERY_OR, jsonValue);
        return this;
    }

    /**
     * Appends {"$or":[{key:{"$nin":[...]}},{key:"NULL_VALUE"}]}, so a null key is accepted
     * alongside any value outside the list.
     */
    public JsonBuilder ninOrNull(String key, String... values) throws JSONException {
        final JSONArray jsonValue = getJsonArray(values);
        final JSONObject operatorObject = new JSONObject();
        operatorObject.put(FILTER_QUERY_NIN, jsonValue);
        final JSONObject nin = new JSONObject();
        nin.put(key, operatorObject);
        final JSONObject orNull = new JSONObject();
        orNull.put(key, NULL_VALUE);
        final JSONArray ninOrNull = new JSONArray(new JSONObject[]{nin, orNull});
        addToTheRoot(FILTER_QUERY_OR, ninOrNull);
        return this;
    }

    /**
     * Works only on its arguments and leaves the builder's root unchanged.
     */
    public JSONArray toArray(JSONObject... objects) {
        return new JSONArray(Arrays.asList(objects));
    }

    /**
     * Collects the varargs into a list, and JSONArray is then built from that collection.
     */
    private JSONArray getJsonArray(String... values) {
        List<String> valList = Stream.of(values)
                .map(e -> e == null ? null : e)
                .collect(Collectors.toList());
        return new JSONArray(valList);
    }

    private JSONArray getJsonArray(JSONObject[] values) {
        return new JSONArray(Arrays.asList(values));
    }

    /**
     * Each pair gets its own JSONObject, so two conditions on the same key, such as two eq("os",
     * ...) calls, stay separate array entries instead of overwriting each other.
     */
    @SneakyThrows
    private JSONArray addToTheRoot(String predicate, Object value) {
        JSONObject condition = new JSONObject().put(predicate, value);
        return jsonObject.getJSONArray(rootOperator).put(condition);
    }

    @SneakyThrows
    public JSONObject build() {
        // With no conditions added, the length is 0, so the root object comes back with an empty
        // array, such as {"$and":[]}.
        final JSONArray jsonArray = jsonObject.getJSONArray(rootOperator);
        // a single condition is returned unwrapped; otherwise the whole root object
        return jsonArray.length() == 1 ? (JSONObject) jsonArray.get(0) : jsonObject;
    }

    public String buildAsString() {
        // Works on the serialized text: the quoted marker, including its quotes, becomes the bare
        // literal null, so {"os":"NULL_VALUE"} is output as {"os":null}; replaceAll treats the
        // pattern as a regex, and the marker contains no metacharacters.
        return build().toString().replaceAll("\"" + NULL_VALUE + "\"", "null");
    }
}

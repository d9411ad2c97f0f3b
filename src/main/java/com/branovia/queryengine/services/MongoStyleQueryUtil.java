/*
 * Spring component that builds Mongo-style JSON filter strings by string formatting: equality,
 * inequality, $in and $nin membership, half-open ranges, and $or or $and combinations. Each method
 * returns a complete JSON object string, so results nest freely inside or() and and(). Several
 * values get the operator form, while a single value collapses to a shorter equality form. Numbers
 * are written bare and strings are wrapped in double quotes.
 */
package com.branovia.queryengine.services;

import com.branovia.queryengine.entities.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Builds Mongo-style JSON query strings.
 */
@Component
public class MongoStyleQueryUtil {
    public static final String EMPTY_JSON = "{}";

    private static final String IN_KEYWORD = "$in";
    private static final String EQUAL_KEYWORD = "$eq";
    private static final String NOT_EQUAL_KEYWORD = "$ne";

    private static final String OR_PREFIX = "{\"$or\":[";
    private static final String AND_PREFIX = "{\"$and\":[";

    private static final String SUFFIX = "]}";
    private static final String DELIMITER = ",";
    /**
     * range() fills in the key twice, e.g. range("ts", 10, 20) gives
     * {"$and":[{"ts":{"$gte":10}},{"ts":{"$lt":20}}]}.
     */
    private static final String RANGE_QUERY = "{\"$and\":[{\"%s\":{\"$gte\":%d}},{\"%s\":{\"$lt\":%d}}]}";

    private enum OperationType {
        OR, AND;
    }

    /**
     * Returns a new Filter whose main query and every sub-query are trimmed, with blank ones
     * replaced by "{}". A null filter makes Validate throw IllegalArgumentException.
     */
    public Filter normalize(Filter filter) {
        Validate.notNull(filter, "Filter is null");
        return new Filter(normalize(filter.getQuery()), normalize(filter.getSubQueries().toArray(new String[]{})));
    }

    /**
     * Null or empty becomes "{}". A whitespace-only query also becomes "{}".
     */
    private String normalize(String query) {
        if (StringUtils.isBlank(query)) {
            query = EMPTY_JSON;
        }
        return query.trim();
    }

    private String[] normalize(String... queries) {
        List<String> result = new ArrayList<>(queries.length);
        for (String query : queries) {
            result.add(normalize(query));
        }
        return result.toArray(new String[]{});
    }

    /**
     * Drops null and blank fragments before combining; joinQueries covers the zero and one
     * fragment cases.
     */
    public String or(String... queries) {
        return joinQueries(OperationType.OR, queries);
    }

    public String and(String... queries) {
        return joinQueries(OperationType.AND, queries);
    }

    /**
     * The Long goes in through %s, so 42 gives {"f":42} and null gives {"f":null}.
     */
    public String eq(String fieldName, Long value) {
        return String.format("{\"%s\":%s}", fieldName, value);
    }

    /**
     * Picks the encoding from the first element only. A Number sends every value through
     * innerInNumbers unquoted, and a String quotes them all via composeIn. Any other type,
     * including a null first element, throws IllegalArgumentException. in("id", 1, 2) resolves
     * here because int does not box to Long, giving {"id":{"$in":[1,2]}}.
     */
    public String in(String key, Object... txns) {
        Validate.notEmpty(txns, "Values array is empty");
        Object value = txns[0];
        if(value instanceof Number) {
            return innerInNumbers(key, txns);
        } else if(value instanceof String) {
            return composeIn(IN_KEYWORD, key, txns);
        }
        throw new IllegalArgumentException("Type of value is not supported");
    }

    public String in(String fieldName, Long... txns) {
        Validate.notEmpty(txns, "Numbers array is empty");
        return innerInNumbers(fieldName, txns);
    }

    /**
     * One value collapses to {"f":7}; several are joined unquoted into {"f":{"$in":[7,8]}}.
     */
    private String innerInNumbers(String fieldName, Object [] txns) {
        if (txns.length == 1) {
            return String.format("{\"%s\":%s}", fieldName, txns[0]);
        }
        return String.format("{\"%s\":{\"$in\":[%s]}}", fieldName, StringUtils.join(txns, DELIMITER));
    }

    /**
     * A single value delegates to notEquals, giving {"f":{"$ne":7}}; more values become an
     * unquoted $nin list.
     */
    public String notIn(String fieldName, Long... txns) {
        Validate.notEmpty(txns, "Numbers array is empty");
        if (txns.length == 1) {
            return notEquals(fieldName, txns[0]);
        }
        return String.format("{\"%s\":{\"$nin\":[%s]}}", fieldName, StringUtils.join(txns, DELIMITER));
    }

    /**
     * Same shape as the Long overload, but with quoted values, e.g. {"s":{"$nin":["A","B"]}}.
     */
    public String notIn(String fieldName, String... statuses) {
        Validate.notEmpty(statuses, "Values array is empty");
        if (statuses.length == 1) {
            return notEquals(fieldName, statuses[0]);
        }
        return String.format("{\"%s\":{\"$nin\":[%s]}}", fieldName, Arrays.stream(statuses).map(this::stringWrap).collect(Collectors.joining(DELIMITER)));
    }

    /**
     * A null collection fails here; an empty one fails later in composeIn's own notEmpty check.
     */
    public String in(String key, Collection<String> values) {
        Validate.notNull(values, "Couldn't build an \"in\" query on null values");
        return in(key, values.toArray(new String[]{}));
    }

    public String in(String key, String... values) {
        return composeIn(IN_KEYWORD, key, values);
    }

    public String range(String key, long from, long to_exclusive) {
        return String.format(RANGE_QUERY, key, from, key, to_exclusive);
    }

    public String equalsTo(String key, String value) {
        return composeEqual(EQUAL_KEYWORD, key, value);
    }

    /**
     * value.toString() goes in unquoted, so rawEqualsTo("active", true) gives
     * {"active":{"$eq":true}} and a null value gives the literal null.
     */
    public String rawEqualsTo(String key, Object value) {
        return String.format("{\"%s\":{\"%s\":%s}}", key, EQUAL_KEYWORD, value == null ? null : value.toString());
    }

    public String notEquals(String key, String value) {
        return composeEqual(NOT_EQUAL_KEYWORD, key, value);
    }

    public String notEquals(String key, Long value) {
        return composeEqual(NOT_EQUAL_KEYWORD, key, value);
    }

    private String composeEqual(String keyword, String key, String value) {
        // A null string becomes the JSON literal null, not the quoted text "null".
        value = value != null ? stringWrap(value) : "null";
        return String.format("{\"%s\":{\"%s\":%s}}", key, keyword, value);
    }

    private String composeEqual(String keyword, String key, Long value) {
        return String.format("{\"%s\":{\"%s\":%s}}", key, keyword, value);
    }

    private String stringWrap(String value) {
        return "\"" + value + "\"";
    }

    private String composeIn(String inKeyword, String key, Object... values) {
        Validate.notEmpty(values, "Values array is empty");
        // A lone value uses the implicit-equality form {"k":"v"} instead of a one-element $in
        // array.
        if (values.length == 1) {
            return String.format("{\"%s\":\"%s\"}", key, values[0]);
        }

        // Each value is quoted and followed by a comma, and the substring then drops the last
        // comma, so "a" and "b" give {"k":{"$in":["a","b"]}}.
        StringBuilder inStatement = new StringBuilder();
        for (Object value : values) {
            inStatement.append("\"").append(value).append("\",");
        }
        return "{\"" + key + "\":{\"" + inKeyword + "\":[" + inStatement.substring(0, inStatement.length() - 1) + "]}}";
    }

    /**
     * If no fragment is left the result is null, not "{}". One fragment comes back unwrapped, and
     * more are joined as {"$or":[{"a":1},{"b":2}]}.
     */
    private String joinQueries(OperationType operation, String[] queries) {
        String[] nonEmptyOrNullStrings = Arrays.stream(queries).filter(StringUtils::isNotBlank).toArray(String[]::new);
        final String result;

        if (nonEmptyOrNullStrings.length == 0) {
            result = null;
        } else if (nonEmptyOrNullStrings.length == 1) {
            result = nonEmptyOrNullStrings[0];
        } else {
            result = getOperationPrefix(operation) + StringUtils.join(nonEmptyOrNullStrings, DELIMITER) + SUFFIX;
        }

        return result;
    }

    private String getOperationPrefix(OperationType operation) {
        final String operationPrefix;

        switch (operation) {
            case OR:
                operationPrefix = OR_PREFIX;
                break;
            case AND:
                operationPrefix = AND_PREFIX;
                break;
            // Reached only by a constant with no prefix case; OR and AND are both mapped.
            default:
                String msg = getUnsupportedOperationMsg(operation);
                throw new UnsupportedOperationException(msg);
        }

        return operationPrefix;
    }

    private String getUnsupportedOperationMsg(OperationType operationType) {
        return "Could not join queries as encountered and unsupported operation " + operationType;
    }


}

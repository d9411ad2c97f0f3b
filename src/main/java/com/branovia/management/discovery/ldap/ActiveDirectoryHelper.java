/*
 * Maps the LDAP attributes of a computer entry onto ActiveDirectoryComputer fields by reading the
 * ActiveDirectoryAttribute annotation on each declared field. It also supplies small filter and
 * time helpers. getActiveDirectoryAttributes collects the attribute names to request.
 * setFieldByAttributeName later writes each returned value into the field carrying that name,
 * first passing it through the annotation's converter class when one is named. The singleton holds
 * no state.
 */
package com.branovia.management.discovery.ldap;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public enum ActiveDirectoryHelper {

    INSTANCE;

    /**
     * Only fields declared directly on the class are scanned, so inherited fields are not
     * included. The array follows reflection order, which Java does not specify. Unannotated
     * fields add nothing.
     */
    public String[] getActiveDirectoryAttributes(Class<ActiveDirectoryComputer> activeDirectoryComputerClass) {
        List<String> attributes = new ArrayList<>();
        for (Field field : activeDirectoryComputerClass.getDeclaredFields()) {
            ActiveDirectoryAttribute adAttr = findActiveDirectoryAttribute(field.getDeclaredAnnotations());
            if (adAttr != null) {
                attributes.add(adAttr.value());
            }
        }
        return attributes.toArray(new String[attributes.size()]);
    }

    /**
     * Stops at the first field whose annotation names this attribute. An attribute with no
     * matching field is silently ignored.
     */
    public void setFieldByAttributeName(ActiveDirectoryComputer activeDirectoryComputer, String attribute, Object value)
            throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        for (Field field : activeDirectoryComputer.getClass().getDeclaredFields()) {
            ActiveDirectoryAttribute adAttr = findActiveDirectoryAttribute(field.getDeclaredAnnotations());
            if (adAttr != null && adAttr.value().equals(attribute)) {
                field.setAccessible(true);
                // When the annotation names no converter class, the raw LDAP value is stored as it
                // is.
                Object newValue = adAttr.converter().isEmpty() ? value : convertValue(adAttr.converter(), value);
                field.set(activeDirectoryComputer, newValue);
                break;
            }
        }
    }

    /*
This will AND the subquery with the given query
 */
    public String addSubquery(String query, String subquery) {
        // Example: "(objectCategory=Computer)" with "(a=b)" loses its outer parentheses, has no
        // leading '&', and becomes "(&(objectCategory=Computer)(a=b))". An existing AND such as
        // "(&(x=1))" just gains the subquery. Every whitespace character is dropped, and an empty
        // query throws at charAt(0).
        query = query.replaceAll("\\s+", ""); // remove spaces, then the outer parenthesis
        if (query.charAt(0) == '(') {
            query = query.substring(1, query.length() - 1);
        }
        if (query.charAt(0) == '&') {
            query = query + subquery;
        } else {
            query = "&(" + query + ")" + subquery;
        }
        return "(" + query + ")";
    }

    /**
     * Convert given date to local date. AD is using 100 nanosecond interval
     */
    public Date convertAdTimestamp(long adTimestamp) {
        // Worked number: 116444736000010000 leaves 10000 ticks after the shift, which is 1
        // millisecond past the Java epoch.
        long javaTime = adTimestamp - 116444736000000000L; // timestamp is in 100 nanosecond interval, so remove 11644473600 sec
        javaTime /= 10000L; // convert to millisecond interval
        return new Date(javaTime);
    }


    private Object convertValue(String converter, Object value) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // A new converter is created for each value through its no-argument constructor. A class
        // that is not an AttributeConverter fails with ClassCastException.
        AttributeConverter converterObj = (AttributeConverter) Class.forName(converter).newInstance();
        return converterObj.convert(value);
    }

    private ActiveDirectoryAttribute findActiveDirectoryAttribute(Annotation[] declaredAnnotations) {
        for (Annotation annotation : declaredAnnotations) {
            if (annotation instanceof ActiveDirectoryAttribute) {
                return (ActiveDirectoryAttribute) annotation;
            }
        }
        return null;
    }

    /**
     * A null date counts as new Date(0). Comparing null with a date one second after the epoch
     * therefore returns a negative number.
     */
    public static int compareDates(Date t1, Date t2) {
        if (t1 == null) {
            t1 = new Date(0);
        }
        if (t2 == null) {
            t2 = new Date(0);
        }
        return Long.compare(t1.getTime(), t2.getTime());
    }


}

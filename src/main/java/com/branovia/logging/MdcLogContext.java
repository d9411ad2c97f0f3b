package com.branovia.logging;

import java.util.HashMap;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-thread log context. The short values go into the log4j ThreadContext, and the long values go
 * into the detailed trace or info line.
 */
public class MdcLogContext {
    private static final Logger logger = LoggerFactory.getLogger(MdcLogContext.class);

    private static final String MDC_VAR_NAME = "context";

    /**
     * One instance per thread, created lazily by get().
     */
    private static final ThreadLocal<MdcLogContext> threadContexts = new ThreadLocal<>();

    /**
     * These static flags are shared by all threads. MDC is on by default and NDC is off.
     */
    private static boolean mdc = true;
    private static boolean ndc = false;

    // properties -----------------------------------------------------------------------------------------------------

    private static class PropertyValues {
        public String shortValue;
        public String longValue;
    }

    /**
     * Keyed by Property, whose equality uses only the long name.
     */
    HashMap<Property, PropertyValues> propertyValues = new HashMap<>();

    // --- concrete MDC context read/write access

    public static MdcLogContext get() {
        MdcLogContext result = threadContexts.get();

        if (result == null) {
            threadContexts.set(new MdcLogContext());
            result = threadContexts.get();
        }

        return result;
    }

    /**
     * Set the current MDC context
     *
     * @param property   the property being set
     * @param longValue  the long version of the value to set in the debug log
     * @param shortValue the short version of the value to set in the MDC context
     */
    public void setProperty(Property property, String longValue, String shortValue) {
        // A fresh holder is stored each time rather than the old one being edited, which keeps
        // earlier snapshots (shallow clones) unchanged.
        PropertyValues values = new PropertyValues();
        values.longValue = longValue;
        values.shortValue = shortValue;
        propertyValues.put(property, values);

        // note: this is an edited change => full update is required
        update(true);
    }

    public String getPropertyShortValue(Property property) {
        String shortValue = "";
        PropertyValues propertyValuesFromMap = propertyValues.get(property);
        if (propertyValuesFromMap != null) {
            shortValue = propertyValuesFromMap.shortValue;
        }
        return shortValue;
    }

    public void setPropertyIfNotSet(Property property, String longValue, String shortValue) {
        // Any existing entry wins, even one with empty or null values; use setProperty to
        // overwrite.
        if (propertyValues.get(property) == null) {
            setProperty(property, longValue, shortValue);
        }
    }

    // --- MDC/NDC context representation constructors

    private void update(boolean logChange) {
        String contextMessage = generateMdcString();

        updateContextString(contextMessage);

        // restoreSnapshot passes false, so restoring a context is not logged.
        if (logChange) {
            logMdcStateAsTrace(logger);
        }
    }

    private void updateContextString(String contextMessage) {
        if (mdc) {
            updateContextStringWithMdc(contextMessage);
        }

        if (ndc) {
            updateContextStringWtihNdc(contextMessage);
        }
    }

    private void updateContextStringWithMdc(String contextMessage) {
        ThreadContext.put(MDC_VAR_NAME, contextMessage);
    }

    private void updateContextStringWtihNdc(String contextMessage) {
        // Popping before pushing replaces the top entry instead of growing the stack on every
        // update.
        ThreadContext.pop();
        ThreadContext.push(contextMessage);
    }

    private String generateMdcString() {
        StringBuilder sb = new StringBuilder();
        // Uses the global order from Property, so the output does not depend on HashMap order. For
        // example, Task 7 and User bob give "[TS=7][U=bob] ".
        for (Property p : Property.getPropertiesOrder()) {
            PropertyValues value = propertyValues.get(p);
            if (value == null) {
                continue;
            }

            sb.append('[').
                    append(p.getShortName()).
                    append('=').
                    append(value.shortValue).
                    append(']');
        }

        // The trailing space separates the context from the log text. It is only added when at
        // least one property is set.
        if (sb.length() > 0) {
            sb.append(' ');
        }

        return sb.toString();
    }

    public String getDetailedMdcInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Log context updated to: ");

        for (Property p : Property.getPropertiesOrder()) {
            PropertyValues value = propertyValues.get(p);
            if (value == null) {
                continue;
            }

            sb.append('[').
                    append(p.getLongName()).
                    append('=').
                    append(value.longValue).
                    append(']');
        }

        return sb.toString();
    }

    /**
     * Log the current MDC context, using the supplied logger. Logging happens on the trace level.
     *
     * @param loggerToUse the logger to use
     */
    public void logMdcStateAsTrace(Logger loggerToUse) {
        loggerToUse.trace(getDetailedMdcInfo());
    }

    /**
     * Log the current MDC context, using the supplied logger. Logging happens on the info level.
     *
     * @param loggerToUse the logger to use
     */
    public void logMdcStateAsInfo(Logger loggerToUse) {
        loggerToUse.info(getDetailedMdcInfo());
    }

    // --- snapshots ---------------------------------------------------------------------------------------------------

    public Object getSnapshot() {
        // This is a shallow copy of the map; the PropertyValues holders are shared.
        return propertyValues.clone();
    }

    @SuppressWarnings("unchecked")
    public void restoreSnapshot(Object snapshot) {
        // Expects an object from getSnapshot; any other type throws ClassCastException. The map is
        // adopted without a copy, so later setProperty calls also change the passed snapshot.
        HashMap<Property, PropertyValues> oldValues = (HashMap<Property, PropertyValues>) snapshot;
        propertyValues = oldValues;

        // note: this is an edited change => full update is required
        update(false);
    }

    // --- static configuration methods -----------------------------------------------------------------------------

    public static boolean setUseMdc(boolean mdc) {
        // Returns the previous value so the caller can put it back.
        boolean before = MdcLogContext.mdc;
        MdcLogContext.mdc = mdc;
        return before;
    }

    public static boolean setUseNdc(boolean ndc) {
        boolean before = MdcLogContext.ndc;
        MdcLogContext.ndc = ndc;
        return before;
    }
}

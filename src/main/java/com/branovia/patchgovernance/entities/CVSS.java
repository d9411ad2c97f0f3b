/*
 * Names CVSS score bands, each storing its lower and upper bound as floats. The bands leave gaps
 * between them, for example between 3.9 and 4.
 */
package com.branovia.patchgovernance.entities;

public enum CVSS {
    NONE(0, 0),
    LOW(0.1F, 3.9F),
    MODERATE(4, 6.9F),
    IMPORTANT(7, 8.9F),
    CRITICAL(9, 10);

    private final float minValue, maxValue;

    CVSS(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}

/*
 * The three kinds of change a SingleObjectChangeEvent can report.
 */
package com.branovia.event;

public enum EventType {
    ADD,
    CHANGE,
    DELETE;
}

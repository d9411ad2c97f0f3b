/*
 * Five event severity levels, declared in order from Debug to Fatal.
 */
package com.branovia.es;

public enum LogLevel {
    Debug, Info, Warn, Error, Fatal
}

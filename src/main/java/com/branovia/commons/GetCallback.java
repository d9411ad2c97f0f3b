/*
 * Callback that reads one property of type F from a bean of type T.
 */
package com.branovia.commons;

public interface GetCallback<F, T> {
    F getProperty(T bean);
}

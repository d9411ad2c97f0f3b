/*
 * Work that returns a value and may throw any checked exception.
 */
package com.branovia.commons.jpa;

public interface InvokableWithException<T>  {
    T invoke() throws Exception;
}

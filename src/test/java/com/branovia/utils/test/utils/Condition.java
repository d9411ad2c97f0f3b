/*
 * A check that SleepUtils polls; failureMessage is read only after timing out.
 */
package com.branovia.utils.test.utils;

public interface Condition{

   boolean isMet();

   String failureMessage();
}

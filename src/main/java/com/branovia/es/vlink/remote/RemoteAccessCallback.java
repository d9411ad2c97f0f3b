/*
 * Builds access for one destination address. MultipleRemoteAccessTemplate treats a null return as
 * a failed attempt.
 */
package com.branovia.es.vlink.remote;

import com.branovia.es.exceptions.CommandExecutionException;

public interface RemoteAccessCallback<T> {
    T getRemoteAccess(String destination) throws CommandExecutionException;
}

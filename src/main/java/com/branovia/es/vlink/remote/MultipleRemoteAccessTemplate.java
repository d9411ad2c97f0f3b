/*
 * Runs a caller-supplied callback against one host, by hostname, by its list of IPs, or both, and
 * returns the first non-null result. The public getRemoteAccess chooses the route from two
 * property flags and the number of IPs. Each single attempt goes through the private
 * getRemoteAccess(String, ...), which records recoverable failures and rethrows any other failure
 * at once. If every attempt yields null, the most recently recorded recoverable exception is
 * thrown. The instance keeps state between calls: accessedAddress and the exception list both
 * persist on the object.
 */
package com.branovia.es.vlink.remote;

import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.utilities.FileOpsUtils;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.LocalizedMessageData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleRemoteAccessTemplate {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String accessedAddress;
    private String hostname;
    private BranoviaProperties properties;
    /**
     * Starts as an empty immutable list. setIps replaces it only for non-empty input, so a null or
     * empty list keeps it empty, which forces the hostname route.
     */
    private List<String> ips = Collections.emptyList();

    /**
     * Holds recoverable failures in the order the attempts were made. Only the last one is ever
     * thrown.
     */
    private List<RecoverableCommunicationException> recoverableCommunicationExceptions = new ArrayList<>();

    public MultipleRemoteAccessTemplate(String hostname, List<String> ips) {
        setHostname(hostname);
        setIps(ips);
        // The bean is looked up during construction, so the Spring container must already be set
        // up when this object is created.
        this.properties = SpringBeanContainer.getInstance().getBean(BranoviaProperties.class);
    }

    public <T> T getRemoteAccess(RemoteAccessCallback<T> callback) throws CommandExecutionException {
        T result = null;
        boolean preferHostname = this.properties.isEpCommunicationPreferHostnameEnabled();

        // For example, with ips=[] or with prefer-hostname enabled, the hostname is tried first.
        boolean useHostname = ips.isEmpty() || preferHostname;
        if (useHostname) {
            if (logger.isDebugEnabled()) {
                logger.debug((preferHostname ? "Prefer hostname is set" : "No ips found") + " - using hostname ({})", hostname);
            }
            result = getRemoteAccess(hostname, callback);
        }

        // && binds tighter than ||, so this reads !useHostname || (preferHostname && fallback).
        // With IPs present and prefer off, the result is true. With prefer on and fallback off, it
        // is false. With no IPs and prefer off, it is false.
        boolean tryWithIp = !useHostname || preferHostname && properties.isEpCommunicationPreferHostnameIpFallback();
        // result == null also covers a hostname attempt that failed recoverably or was skipped
        // because the hostname was blank.
        if (result == null && tryWithIp && !ips.isEmpty()) {

            if (ips.size() == 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Host " + hostname + " has one IP " + ips.toString());
                }
                result = getRemoteAccessByIps(getIps(), callback);
            } else {
                // With ordering enabled, the whole list goes straight to the priority sort.
                // Otherwise the hostname is resolved through DNS first, to narrow the list.
                boolean ipOrderingEnabled = properties.isFileOpsIpsOrderEnabled();
                if (ipOrderingEnabled) {
                    logger.debug("Host " + hostname + " has multiple IPs: " + ips.toString() + ".  Applying IP ordering rules.");
                    result = getRemoteAccessByIps(getIps(), callback);
                } else {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Host " + hostname + " has multiple IPs: " + ips.toString() + ".  Resolving hostname.");
                        }
                        result = getRemoteAccessByHostname(callback);
                    } catch (UnknownHostException e) {
                        // If DNS cannot resolve the hostname, all provided IPs are tried instead.
                        result = getRemoteAccessByIps(getIps(), callback);
                    }
                }
            }
        }

        // When no recoverable exception was recorded, nothing is thrown and null is returned.
        if (result == null) {
            throwLastRecoverableException();
        }

        return result;
    }

    public String getAccessedAddress() {
        return accessedAddress;
    }

    private void throwLastRecoverableException() {
        if (!recoverableCommunicationExceptions.isEmpty()) {
            throw recoverableCommunicationExceptions.get(recoverableCommunicationExceptions.size() - 1);
        }
    }

    private <T> T getRemoteAccessByHostname(RemoteAccessCallback<T> callback) throws UnknownHostException {
        List<String> matchedIps = new ArrayList<>();

        InetAddress[] resolvedAddresses = InetAddress.getAllByName(hostname);
        if (logger.isDebugEnabled()) {
            logger.debug("Resolved addresses of host " + hostname + ": " + ArrayUtils.toString(resolvedAddresses));
        }

        for (InetAddress resolvedAddress : resolvedAddresses) {
            if (ips.contains(resolvedAddress.getHostAddress())) {
                matchedIps.add(resolvedAddress.getHostAddress());
            }
        }

        T result;
        if (!matchedIps.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(hostname + " resolved IP addresses " + matchedIps + " do match with provided addresses");
            }
            result = getRemoteAccessByIps(matchedIps, callback);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(hostname + " resolved IP addresses do not match with provided addresses.  Starting failover logic.");
            }
            result = getRemoteAccessByIps(getIps(), callback);
        }

        return result;
    }

    private <T> T getRemoteAccessByIps(List<String> ips, RemoteAccessCallback<T> callback) {
        T result = null;
        // The sorted list is what gets tried. If it comes back empty, the call fails with
        // CommandFailedException naming the comma-joined input IPs.
        List<String> filteredIps = FileOpsUtils.getInstance().sortIpsByPriority(ips);

        if (filteredIps.isEmpty()) {
            throw new CommandFailedException(new LocalizedMessageData("fileops.ip.not-found", "No IP found for communication from the IPs: %s", new String[]{String.join(",", ips)}));
        }

        // Stops at the first non-null result.
        for (String ip : filteredIps) {
            result = getRemoteAccess(ip, callback);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * A blank destination is skipped: it returns null and records nothing. accessedAddress is set
     * whenever the callback returns without throwing, even if it returns null.
     */
    private <T> T getRemoteAccess(String destination, RemoteAccessCallback<T> callback) {
        T result = null;

        try {
            if (StringUtils.isNotBlank(destination)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to remote access " + hostname + " with " + destination);
                }
                result = callback.getRemoteAccess(destination);
                this.accessedAddress = destination;
                if (logger.isDebugEnabled()) {
                    logger.debug(hostname + " was successfully access with " + destination);
                }
            }
        } catch (CommandExecutionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to access " + hostname + " with " + destination + " since " + e.getMessage());
            }
            // A non-recoverable exception leaves this method and aborts every remaining attempt.
            collectExceptionsOrThrow(e);
        }

        return result;
    }

    /**
     * Because e is rethrown with no throws clause, CommandExecutionException must be unchecked.
     */
    private void collectExceptionsOrThrow(CommandExecutionException e) {
        if (e instanceof RecoverableCommunicationException) {
            recoverableCommunicationExceptions.add((RecoverableCommunicationException) e);
        } else {
            throw e;
        }
    }

    private void setHostname(String hostname) {
        this.hostname = hostname;
    }

    private List<String> getIps() {
        return ips;
    }

    private void setIps(List<String> ips) {
        if (CollectionUtils.isNotEmpty(ips)) {
            // Copies the list so later changes by the caller do not affect it.
            this.ips = new ArrayList<>(ips);
        }
    }
}

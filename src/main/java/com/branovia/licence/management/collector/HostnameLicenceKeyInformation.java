/*
 * Produces a hostname-based licence-key component by running the hostname command and padding its
 * output with dots to a fixed length. runCommand reads stderr, then stdout, then waits for the
 * exit code. If the process fails to start, a stream read fails, the exit code is nonzero or the
 * wait is interrupted, it logs an error and returns a random UUID instead.
 */
package com.branovia.licence.management.collector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 *  Command line execution of
 *  <p>
 *      <i>hostname</i>
 *  </p>
 */
@Slf4j
@Component
public class HostnameLicenceKeyInformation implements LicenceKeyInformationCollector {

    private static final String[] GET_HOSTNAME_COMMAND = { "hostname" };

    /**
     * Target length for padding: shorter names get dots appended, and names of 24 or more
     * characters are returned unchanged.
     */
    private static final Integer REQUIRED_HOSTNAME_LENGTH = 24;
    private static final String WHITESPACE = " ";

    @Override
    public String endpointInformation() {
        log.info("Start retrieving current server hostname for LicenceKey");
        String hostname = runCommand(GET_HOSTNAME_COMMAND);
        // For example, "web01" has length 5, so rangeClosed(6, 24) yields 19 values and appends 19
        // dots, giving 24 characters; when the length is already 24 or more the range is empty.
        StringBuilder hostnameBuilder = new StringBuilder(hostname);
        // pad the hostname with '.' up to the required length
        IntStream
                .rangeClosed(hostnameBuilder.length() + 1, REQUIRED_HOSTNAME_LENGTH)
                .forEach(i -> hostnameBuilder.append("."));
        String normalizeHostname = hostnameBuilder.toString();
        log.info("LicenceKey aligned server hostname: {}", normalizeHostname);
        return normalizeHostname;
    }

    private static String runCommand(String... command) {
        // A new random UUID is generated per failure, so a failed lookup gives a different value
        // on each call.
        Supplier<String> fallback = () -> UUID.randomUUID().toString();
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Process process;
        try {
            process = processBuilder.start();
        }
        catch (IOException e) {
            return handleException("Failed to start process for command {}. Returning fallback value {}", String.join(WHITESPACE, command), fallback);
        }

        String processResult;
        try {
            // Any non-blank stderr output throws IllegalArgumentException, which the IOException
            // handlers do not catch, so it propagates to the caller.
            String processError = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(processError)) {
                throw new IllegalArgumentException(processError);
            }
            processResult = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            // Output is trimmed only when it is non-blank, which removes the trailing newline the
            // command prints.
            if (StringUtils.isNotBlank(processResult)) {
                processResult = processResult.trim();
            }
            log.info("LicenceKey information from command {} processed with result: {}", String.join(WHITESPACE, command), processResult);
        }
        catch (IOException e) {
            return handleException("Failed to start process for command {}. Returning fallback value {}", String.join(WHITESPACE, command), fallback);
        }

        try {
            // Waits only after both streams are fully read; a nonzero exit discards the output
            // already read and returns the fallback.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return handleException("Command line execution {} failed. Returning fallback value {}", String.join(WHITESPACE, command), fallback);
            }
        } catch (InterruptedException e) {
            return handleException("Command line execution {} failed. Returning fallback value {}", String.join(WHITESPACE, command), fallback);
        }
        return processResult;
    }

    /**
     * Creates the fallback value first so that the same value is both logged and returned.
     */
    private static String handleException(String logMessage, String command, Supplier<String> fallback) {
        String fallbackValue = fallback.get();
        log.error(logMessage, command, fallbackValue);
        return fallbackValue;
    }
}

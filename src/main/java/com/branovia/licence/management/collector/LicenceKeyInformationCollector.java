/*
 * Declares one contract: implementers supply endpoint information as a String.
 */
package com.branovia.licence.management.collector;

public interface LicenceKeyInformationCollector {

    String endpointInformation();
}

/*
 * Binds a page of Vulnerability items, fixing T for Jackson.
 */
package com.branovia.management.nexpose.dtos;

public class VulnerabilitiesPageResponse extends NexposePageResponseImpl<Vulnerability> {

}

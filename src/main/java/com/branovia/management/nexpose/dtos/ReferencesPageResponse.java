/*
 * Binds a page of Reference items, fixing T for Jackson.
 */
package com.branovia.management.nexpose.dtos;

public class ReferencesPageResponse extends NexposePageResponseImpl<Reference> {

}

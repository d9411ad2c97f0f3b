/*
 * Binds a page of Asset items, fixing T for Jackson.
 */
package com.branovia.management.nexpose.dtos;

public class AssetsPageResponse extends NexposePageResponseImpl<Asset> {

}

/*
 * Binds a page of ReportDto items, fixing T for Jackson.
 */
package com.branovia.management.nexpose.dtos;

public class ReportsPageResponse extends NexposePageResponseImpl<ReportDto> {

}

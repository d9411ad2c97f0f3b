package com.branovia.management.tenable.entities;

/**
 * The plugin family a Tenable.sc plugin belongs to.
 */
public class TenableScFamilyResponseDto extends TenableScSimpleDto {
}

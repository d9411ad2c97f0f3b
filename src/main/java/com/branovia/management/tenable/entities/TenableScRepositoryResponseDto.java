package com.branovia.management.tenable.entities;

/**
 * The Tenable.sc repository an asset is stored in.
 */
public class TenableScRepositoryResponseDto extends TenableScSimpleDto {
}

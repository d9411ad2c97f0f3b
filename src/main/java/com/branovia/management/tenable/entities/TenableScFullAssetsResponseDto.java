/*
 * Concrete results wrapper whose entries bind as full asset records.
 */
package com.branovia.management.tenable.entities;

public class TenableScFullAssetsResponseDto extends TenableScResponseResultsDto<TenableScFullAssetResponseDto> {
}

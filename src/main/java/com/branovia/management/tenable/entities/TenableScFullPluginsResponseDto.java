/*
 * Concrete results wrapper whose entries bind as full plugin records.
 */
package com.branovia.management.tenable.entities;

public class TenableScFullPluginsResponseDto extends TenableScResponseResultsDto<TenableScFullPluginResponseDto> {
}

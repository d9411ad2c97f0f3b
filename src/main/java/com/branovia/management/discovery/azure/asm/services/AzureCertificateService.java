/*
 * Contract for storing, reading and deleting certificates, which accepts content either as a
 * stream or as a byte array.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.management.discovery.azure.asm.entities.AzureCertificate;

import java.io.InputStream;

public interface AzureCertificateService {
	AzureCertificate create(String name, InputStream content);
	AzureCertificate create(String name, byte[] content);
	AzureCertificate readById(Long id);
	void delete(Long id);
}

/*
 * Stores Azure certificates as named byte arrays. The stream variant of create buffers the whole
 * stream in memory and passes the bytes to the array variant, which validates them and saves a new
 * entity. readById returns null for an unknown id, and delete removes by id; each runs in a
 * transaction.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.management.discovery.azure.asm.entities.AzureCertificate;
import com.branovia.management.discovery.azure.asm.repositories.AzureCertificateRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureCertificateServiceImpl implements
		AzureCertificateService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private AzureCertificateRepository repository;

	@Transactional
	@PermitAll
	public AzureCertificate create(String name, InputStream content) {
		Validate.notNull(name, "Certificate name is null");
		Validate.notNull(content, "Certificate content is null");

		// Only the buffer is closed here; the caller still owns and must close the content stream.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
			IOUtils.copy(content, out);
			// This is a direct call on this object, so it runs inside this method's transaction
			// rather than through the proxy.
			return create(name, out.toByteArray());
		} catch (IOException ex) {
			logger.error("Failed to read certificate content from stream", ex);
			// Read failures surface as IllegalArgumentException, the same type the Validate checks
			// throw.
			throw new IllegalArgumentException(ex);
		}
	}

	@Transactional
	@PermitAll
	public AzureCertificate create(String name, byte[] content) {
		Validate.notEmpty(name, "Certificate name is null or empty");
		Validate.notNull(content, "Certificate content is null");
		// An empty name or zero-length content is rejected here, even when it came through the
		// stream variant.
		Validate.isTrue(content.length > 0, "Certificate content is empty");
		if (logger.isDebugEnabled())
			logger.debug("Create Azure certificate '{}'", name);

		return repository.save(new AzureCertificate(name, content));
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public AzureCertificate readById(Long id) {
		return repository.findById(id).orElse(null);
	}

	@Transactional
	@PermitAll
	public void delete(Long id) {
		repository.deleteById(id);
	}
}

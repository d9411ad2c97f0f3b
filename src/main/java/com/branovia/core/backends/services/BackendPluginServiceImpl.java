/*
 * Imports backend plugins from zip archives and serves their stored parts by ID. A create call
 * first spools a stream to a temp file if needed, then opens the zip. It pulls out the descriptor,
 * the optional environment definition (checked against a JSON schema), the first PNG image and the
 * bin/ files, and registers those files as an executable. All of it, plus the raw archive bytes,
 * is saved as one entity. init must run before any create because it sets the parser, validator
 * and schema that the extract methods use. The read methods delegate to the repository's
 * single-column queries.
 */
package com.branovia.core.backends.services;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.fge.jsonschema.main.JsonValidator;
import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.backends.entities.BackendPluginDescriptor;
import com.branovia.core.backends.repositories.BackendPluginRepository;
import com.branovia.core.executables.entities.Executable;
import com.branovia.core.executables.services.ExecutableService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BackendPluginServiceImpl implements BackendPluginService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private ObjectMapper jsonParser;
	private JsonValidator jsonValidator;

	/**
	 * JSON schema that every environment.descriptor entry must satisfy; loaded once from the
	 * classpath in init.
	 */
	private JsonNode argsDefSchema;

	@Autowired
	private BackendPluginRepository repository;

	@Autowired
	private ExecutableService executableService;

	@PostConstruct
	void init() throws IOException {
		this.jsonParser = new ObjectMapper();
		this.jsonValidator = JsonSchemaFactory.byDefault().getValidator();
		this.argsDefSchema = JsonLoader.fromResource("/json/schema/env-descriptor.json");
	}

	@PermitAll
	@Transactional
	public Long create(String pluginName, File pluginFile) {
		Validate.notEmpty(pluginName, "Plugin name is null or empty");
		Validate.notNull(pluginFile, "Plugin file is null");
		Validate.isTrue(pluginFile.isFile(), "Plugin file not found: " + pluginFile);

		// The zip stays open for the whole builder chain, so the entry streams handed to
		// executableService.create are still readable while that call runs.
		try (ZipFile pluginZip = new ZipFile(pluginFile)) {
			// Builder arguments are evaluated left to right, so a missing descriptor fails before
			// the schema check, the image scan or executable creation. saveAndFlush writes at once
			// so the generated ID can be returned.
			BackendPlugin plugin = repository.saveAndFlush(new BackendPlugin()
					.setName(pluginName)
					.setDescriptor(extractDescriptor(pluginZip))
					.setEnvDefinition(extractEnvDefinition(pluginZip))
					.setImage(extractImage(pluginZip))
					.setExecutable(createExecutable(pluginZip))
					.setOrigin(IOUtils.toByteArray(pluginFile.toURI())));

			if (logger.isInfoEnabled()) {
				logger.info("Backend plugin {} was created", pluginName);
			}

			return plugin.getId();

		} catch (IOException ex) {
			// Any IOException, from a non-zip file or from reading an entry inside the extract
			// methods, is rethrown unchecked with this message; IllegalArgumentExceptions from
			// validation pass through untouched.
			throw new RuntimeException("Illegal plugin format: the file should be zip", ex);
		}
	}

	@PermitAll
	@Transactional
	public Long create(String pluginName, InputStream pluginStream) {
		Validate.notNull(pluginStream, "Plugin is null");

		File pluginFile = null;
		try {
			// The stream is spooled to disk because ZipFile needs a file to open; the upload then
			// goes through the file-based create.
			pluginFile = File.createTempFile(UUID.randomUUID().toString(), ".plugin");
			FileUtils.copyInputStreamToFile(pluginStream, pluginFile);
			return create(pluginName, pluginFile);

		} catch (IOException ex) {
			throw new RuntimeException("Failed to create temp plugin file", ex);

		} finally {
			// Runs whether create returned or threw; pluginFile is still null only if
			// createTempFile itself failed. If deletion fails, removal is deferred to JVM exit.
			if (pluginFile != null && !pluginFile.delete()) {
				logger.warn("Failed to remove temp plugin file: " + pluginFile);
				pluginFile.deleteOnExit();
			}
		}
	}

	private BackendPluginDescriptor extractDescriptor(ZipFile pluginZip) throws IOException {
		ZipEntry metadataEntry = pluginZip.getEntry("plugin.descriptor");
		Validate.notNull(metadataEntry, "Illegal plugin format: 'metadata.json' file is missing");

		// Only the Jackson mapping step is caught below; a failure reading the entry itself
		// propagates as IOException to create.
		String pluginDescriptor = IOUtils.toString(pluginZip.getInputStream(metadataEntry));
		try {
			return jsonParser.readValue(pluginDescriptor, BackendPluginDescriptor.class);

		} catch (IOException ex) {
			throw new IllegalArgumentException("Illegal plugin format: metadata is illegal", ex);
		}
	}

	private String extractEnvDefinition(ZipFile pluginZip) throws IOException {
		String errMessage = "Illegal plugin format: 'environment.descriptor' file is illegal";

		String argsDefJson = null;
		ZipEntry argsDefEntry = pluginZip.getEntry("environment.descriptor");
		// The environment descriptor is optional: without the entry nothing is validated and null
		// is returned and stored.
		if (argsDefEntry != null) {

			argsDefJson = IOUtils.toString(pluginZip.getInputStream(argsDefEntry));

			try {
				JsonNode argsDefNode = JsonLoader.fromString(argsDefJson);
				ProcessingReport validationResult = this.jsonValidator.validate(this.argsDefSchema, argsDefNode);
				if (!validationResult.isSuccess()) {
					// A schema failure appends every report message. For example, two problems
					// produce the fixed text followed by "[msg1, msg2]".
					throw new IllegalArgumentException(errMessage + extractMessage(validationResult));
				}

			} catch (ProcessingException ex) {
				throw new IllegalArgumentException(errMessage + " - " + ex.getShortMessage(), ex);

			} catch (JsonParseException ex) {
				throw new IllegalArgumentException(errMessage + " - not a JSON", ex);

			} catch (IOException ex) {
				throw new IllegalArgumentException(errMessage, ex);
			}
		}

		return argsDefJson;
	}

	private String extractMessage(ProcessingReport validationResult) {
		// Collects each report message in iteration order. List.toString renders them bracketed
		// and comma-separated, or "[]" when there are none.
		Iterator<ProcessingMessage> iterator = validationResult.iterator();

		List<String> message = new ArrayList<String>();
		while (iterator.hasNext()) {
			message.add(iterator.next().getMessage());
		}

		return message.toString();
	}

	private byte[] extractImage(ZipFile pluginZip) throws IOException {
		// Takes the first non-directory entry, in zip order, whose name ends in ".png" regardless
		// of case; any later PNG files are ignored.
		Enumeration<? extends ZipEntry> entries = pluginZip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".png")) {
				InputStream scriptStream = pluginZip.getInputStream(entry);
				return IOUtils.toByteArray(scriptStream);
			}
		}

		throw new IllegalArgumentException("Illegal plugin format: image file is missing (*.png)");
	}

	private Executable createExecutable(ZipFile pluginZip) throws IOException {
		// Files under bin/ are keyed by their path minus that prefix, e.g. "bin/run.sh" becomes
		// "run.sh" and "bin/lib/a.jar" becomes "lib/a.jar".
		final String binPrefix = "bin/";
		final Map<String, InputStream> files = new HashMap<String, InputStream>();

		Enumeration<? extends ZipEntry> entries = pluginZip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith(binPrefix)) {
				// Streams are only opened here, not read, so they are usable only while the zip
				// opened in create remains open.
				files.put(entry.getName().substring(binPrefix.length()), pluginZip.getInputStream(entry));
			}
		}

		// A plugin with no files under bin/ is rejected before the executable service is called.
		Validate.notEmpty(files, "Illegal plugin format: executable files are missing");

		return executableService.create(files);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public String readNameById(Long pluginId) {
		return repository.findNameById(pluginId);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public String readArgumentsDefinitionById(Long pluginId) {
		return repository.findArgumentsDefinitionById(pluginId);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public BackendPluginDescriptor readDescriptorById(Long pluginId) {
		return repository.findDescriptorById(pluginId);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public byte[] readImageById(Long pluginId) {
		return repository.findImageById(pluginId);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public byte[] readPluginById(Long pluginId) {
		// Unlike the single-column reads, which yield null for an unknown ID, this read throws
		// IllegalArgumentException.
		BackendPlugin plugin = repository.findById(pluginId).orElse(null);
		Validate.notNull(plugin, "Unknown plugin ID: " + pluginId);
		return plugin.getOrigin();
	}

	@PermitAll
	@Transactional
	public void delete(Long pluginId) {
		repository.deleteById(pluginId);
	}
}

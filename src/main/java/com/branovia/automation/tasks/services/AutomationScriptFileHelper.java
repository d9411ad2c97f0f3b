/*
 * Stores uploaded script files on disk and keeps their records in step through
 * AutomationScriptFileService. Saving writes the upload to a new, uniquely named file under the
 * configured scripts directory and then creates a record holding the name and path. Updating
 * renames the record and overwrites the bytes at its existing path, and deleting removes the
 * record and then its content file. Downloads stream a record's content to an HTTP response, and
 * an existence check resolves either a classpath resource or a filesystem path. Each lookup by id
 * goes through AutomationTaskValidator, with both the lookup and its message passed as lambdas.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class AutomationScriptFileHelper {

	@Autowired
	private AutomationScriptFileService service;

	@Autowired
	private BranoviaProperties properties;

	@Autowired
	AutomationTaskValidator validator;
	
	private static final String FILE_RECORD_NOT_FOUND = "File record not found for the id: ";

	public AutomationScriptFile saveAutomationScriptFile (final MultipartFile file)
			throws IOException {
		// An empty upload is rejected before any directory or file is created.
		if (file.isEmpty()) {
			throw new IllegalArgumentException("File is empty: " + file.getOriginalFilename());
		}
		final String fileName = file.getOriginalFilename();
		final String filePath = createFilePath(fileName);
		copyFileContent(file, filePath);

		// The record is created only after the bytes are copied, so a failed copy throws before
		// any record exists.
		return service.create(fileName ,filePath);
	}

	public void sendAutomationScriptFile(final HttpServletResponse resp, final Long id) throws IOException {

		final AutomationScriptFile automationScriptFile = validator.validateEntityNotNull(() -> service.read(id), () -> "No script available with the Id: " + id);

		// The download content type and the attachment disposition make the client save the bytes
		// under the record's name rather than display them.
		resp.setContentType("application/x-download");
		resp.setHeader("Content-Disposition", "attachment; filename=" + automationScriptFile.getName());

		final OutputStream out = resp.getOutputStream();
		out.write(automationScriptFile.getContentAsByteArray());
		out.flush();

	}

	public AutomationScriptFile updateAutomationScriptFile (final MultipartFile file, final Long id)
			throws IOException {
		if (file.isEmpty()) {
			throw new IllegalArgumentException("File is empty: " + file.getOriginalFilename());
		}
		final AutomationScriptFile automationScriptFile = validator.validateEntityNotNull(() ->  service.update(id, file.getOriginalFilename()), () -> FILE_RECORD_NOT_FOUND + id);
		// The record keeps its old path, so after a rename the file on disk still carries the
		// original name in its suffix; only the stored name changes.
		copyFileContent(file, automationScriptFile.getPath());

		return automationScriptFile;
	}

	public AutomationScriptFile deleteAutomationScriptFile (final Long id) {
		final AutomationScriptFile automationScriptFile = validator.validateEntityNotNull(() ->  service.delete(id), () -> FILE_RECORD_NOT_FOUND + id);
		automationScriptFile.deleteContentFile();

		return automationScriptFile;
	}

	private String createFilePath (final String fileName) throws IOException {
		final File scriptsPath = new File(properties.getScriptsPath());
		if (!scriptsPath.exists()) {
			scriptsPath.mkdirs();
		}
		// createTempFile puts a random part between prefix and suffix, so two uploads named run.sh
		// become distinct files of the form exec_<random>_run.sh instead of overwriting each
		// other.
		final Path path = Files.createTempFile(scriptsPath.toPath(), "exec_", "_" + fileName);

		return path.toString();
	}

	private void copyFileContent(final MultipartFile file, final String filePath) throws IOException {
		try (InputStream inputStream = file.getInputStream();
				OutputStream outputStream = new FileOutputStream(filePath);) {

			IOUtils.copy(inputStream, outputStream);
		}
	}

	public void validateAutomationScriptFileExists (final Long id)
			throws IOException {

		final AutomationScriptFile automationScriptFile = validator.validateEntityNotNull(() -> service.read(id), () -> "No script available with the Id: " + id);
		String path = automationScriptFile.getPath();

		// Paths starting with resource:: name a classpath resource. For resource::scripts/a.sh the
		// lookup uses scripts/a.sh, and a null stream means the resource is missing.
		if (path.startsWith("resource::")) {
			try (final InputStream  resourceAsStream = getClass().getClassLoader().getResourceAsStream(path.split("::")[1])) {
				if (resourceAsStream == null) {
					throw new IOException(path + " was not found.");
				}
			}
			return;
		}

		// For a plain path, opening the file throws FileNotFoundException when it is absent or
		// unreadable; the stream is closed at once because only the open matters.
		FileInputStream fileInputStream = new FileInputStream(new File(path));
		fileInputStream.close();
	}
}

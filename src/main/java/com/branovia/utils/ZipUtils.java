/*
 * Turns a plain zip archive into an AES-encrypted one using zip4j. encrypt unpacks the source
 * archive into a new temporary directory through unzip, then adds that directory's contents to a
 * randomly named zip in the system temp directory, with deflate compression and the given password
 * and key strength. Once created, the temporary directory is deleted on every exit path, while the
 * returned encrypted file stays on disk. unzip streams entries with the JDK ZipInputStream, can
 * limit extraction to listed entry names, and rejects entries that resolve outside the
 * destination.
 */
package com.branovia.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class ZipUtils {

	/**
	 * Each read in extractFile moves at most this many bytes from the entry to the file.
	 */
	private static final int BUFFER_SIZE = 16384;

	/**
	 * strength must be "128" or "256"; a bad value escapes as IllegalArgumentException, while
	 * ZipException and IOException come back wrapped in IllegalStateException.
	 */
	public File encrypt(File notEncryptedZip, String key, String strength) {
		File extractedToDir = null;
		try {
			File encryptedZip = new File(System.getProperty("java.io.tmpdir"),
					"encrypted_" + UUID.randomUUID().toString() + ".zip");
			ZipFile zipFile = new ZipFile(encryptedZip);

			extractedToDir = Files.createTempDirectory("zip_extracted_").toFile();
			// A null list extracts every file entry.
			this.unzip(notEncryptedZip, extractedToDir, null);

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			parameters.setAesKeyStrength(getStrenghFromString(strength));
			parameters.setIncludeRootFolder(false);
			parameters.setPassword(key);
			zipFile.addFolder(extractedToDir, parameters);

			return encryptedZip;
		} catch (ZipException | IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Null only if the temp directory was never created; a failed delete is ignored so it
			// cannot replace the result or the original exception.
			if (extractedToDir != null) {
				try {
					FileUtils.deleteDirectory(extractedToDir);
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private int getStrenghFromString(String strength) {
		switch (strength) {
		case "128":
			return Zip4jConstants.AES_STRENGTH_128;
		case "256":
			return Zip4jConstants.AES_STRENGTH_256;
		default:
			throw new IllegalArgumentException(
					"Wrong value for AES strength : '" + strength + "', proper values are 128 and 256");
		}
	}

	public void unzip(File zipFilePath, File destDirectory, List<String> filesToExtract) throws IOException {
		if (!destDirectory.exists()) {
			// mkdir creates only the last path element, so the parent of destDirectory must
			// already exist.
			destDirectory.mkdir();
		}

		List<String> toExtract = null;
		if (filesToExtract != null) {
			// Found names are removed below, so a copy keeps the caller's list unchanged.
			toExtract = new ArrayList<>(filesToExtract);
		}

		try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {

			ZipEntry entry = zipIn.getNextEntry();

			// Example: list [a.txt, b.txt] and an archive holding a.txt, b.txt, c.txt; after b.txt
			// the list is empty and c.txt is never read.
			while (entry != null && hasItemsToExtract(toExtract)) {

				File filePath = new File(destDirectory, entry.getName());
				// remove returns true only while the name is still pending, so a second entry with
				// the same name is skipped unless the name is listed twice.
				if (!entry.isDirectory() && (toExtract == null || toExtract.remove(entry.getName()))) {
					// refuse entries that would be written outside the destination directory
					if (!filePath.getCanonicalPath().startsWith(destDirectory.getCanonicalPath() + File.separator)) {
						// A name such as ../x resolves above the destination and lands here; the
						// trailing separator also stops a sibling like dest2 from matching dest as
						// a prefix.
						throw new IOException("Entry is outside of the target directory: " + entry.getName());
					}
					// Directory entries are skipped, so parent folders are created here on demand.
					filePath.getParentFile().mkdirs();
					extractFile(zipIn, filePath);
				}
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
		}
	}

	private boolean hasItemsToExtract(List<String> toExtract) {
		return toExtract == null || !toExtract.isEmpty();
	}

	private void extractFile(ZipInputStream zipIn, File filePath) throws IOException {
		// read returns -1 at the end of the current entry, not the archive; only the output file
		// is closed here.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}
}

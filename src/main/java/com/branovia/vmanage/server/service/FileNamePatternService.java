/*
 * Checks that a requested file name has no CR or LF characters and resolves, after
 * canonicalisation, to the base folder or a path inside it. The system temp folder is the default
 * base. isValidFileName reports the result as a boolean, and validateFileName and getValidFileName
 * throw IllegalArgumentException; all three share getIfValidFileName.
 */
package com.branovia.vmanage.server.service;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class FileNamePatternService {
	
	/**
	 * Read once when the class loads, so later changes to java.io.tmpdir are not seen.
	 */
	private static File tmpFolder = new File(System.getProperty("java.io.tmpdir"));
	
	public boolean isValidFileName(String fileName) {
		return null != getIfValidFileName(tmpFolder, fileName);
	}
	
	public void validateFileName(String fileName) {
		getValidFileName(tmpFolder, fileName);
	}
	
	public File getValidFileName(File tempFolderPath, String fileName)  throws IllegalArgumentException {
		File resultFilename = getIfValidFileName(tempFolderPath, fileName);
		if (resultFilename == null) {
			throw new IllegalArgumentException("File " + fileName + " is not valid to download");
		} else {
			return resultFilename;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test, so "../x" lands outside the
	 * folder and yields null. An I/O error during resolution becomes an IllegalArgumentException.
	 */
	private File getIfValidFileName(File tempFolderPath, String fileName) throws IllegalArgumentException {
		if (checkForForbittenCharacters(fileName) == false) {
			return null;
		}
		try {
			File abosultRequestFile = new File(tempFolderPath, fileName);
			String folderPath = tempFolderPath.getCanonicalPath();
			String requestPath = abosultRequestFile.getCanonicalPath();
			// A sibling folder sharing the name prefix must not count as being inside the folder
			boolean underFolder = requestPath.equals(folderPath)
					|| requestPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
			if (underFolder == false) {
				// The file is not under tmp dir 
				return null;
			} else {
				return abosultRequestFile;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("File " + fileName + " is not valid to download", e);
		}
		
	}
	
	/**
	 * A null name throws NullPointerException here rather than being reported as invalid.
	 */
	private boolean checkForForbittenCharacters(String fileName) {
		if (fileName.contains("\n") || fileName.contains("\r")) {
			return false;
		} else {
			return true;
		}
	}

}

/*
 * Declares file operations scoped to a temporary directory: copying files in and out, running
 * commands there, and checking and deleting files. It offers two release paths, closeIfNotReusing
 * and a close that, unlike Closeable's, declares no IOException.
 */
package com.branovia;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * An interface for basic file operation on a temporary dir
 *
 */
public interface TempDirFileOps extends Closeable {
	public long runInTempDir(File localFile, String fileNameInRemote, String[] cmdAndArgs, boolean waitForIt) throws IOException;

    public void copyFileFromRemoteTempDir(String fileName, File localFile) throws IOException;

	public String copyFileToRemoteTempDir(String srcFile, File file) throws IOException;

	public boolean fileExitsInTempDir(String logFileName) throws IOException;

	public void deleteFile(String srcFile) throws IOException;

	public void closeIfNotReusing();

	public void close();

	public void cleanRunInTempDir(String command) throws IOException;
}

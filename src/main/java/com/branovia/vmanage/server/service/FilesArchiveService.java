/*
 * Contract for packing files into a single zip, with a name prefix and a list of files to delete
 * afterwards.
 */
package com.branovia.vmanage.server.service;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FilesArchiveService {
    File archiveFiles(List<File> filesToArchive, boolean flatten, List<File> filesToDelete, String prefix) throws IOException;
}

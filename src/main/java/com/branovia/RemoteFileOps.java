/*
 * Declares what a client can do on a remote machine: run programs, with or without waiting and
 * optionally capturing their output; copy files in either direction; and rename, create, delete,
 * check and list paths. FileRecord exposes only a name and a directory flag for each listed entry.
 * Because the interface is Closeable, an implementation is released with close when done.
 */
package com.branovia;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public interface RemoteFileOps extends Closeable {
    interface FileRecord {
        String getName();
        boolean isDirectory();
    }

    long runProgram(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException;

    ExitCodeOutputMsg runProgramWithMsg(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException;

    void copyFileFromRemote(String remote, String local) throws IOException;

    void copyFileToRemote(String fromLocal, String toRemote) throws IOException;

    void renameRemoteFile(String old, String newOne) throws IOException;

    void createDirectory(String path) throws IOException;

    void deleteRemoteFile(String fileName) throws IOException;

    boolean fileExists(String path) throws IOException;

    boolean dirExists(String path) throws IOException;

    Collection<FileRecord> listDirectory(String path) throws IOException;

    String createTempFile() throws IOException;
}

/*
 * Singleton that opens an archive, looks up one entry by exact path and hands its stream to the
 * caller's function.
 */
package com.branovia.upgrade.changes.v3_1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {

    private ZipUtils() {
    }

    private static class SingletonHolder {
        private static final ZipUtils INSTANCE = new ZipUtils();
    }

    public static ZipUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns null when the entry is absent. The archive and the entry stream close after the
     * function returns, so the function must consume the stream and not keep it. A non-zip file
     * throws ZipException.
     */
    public <T> T readPath(File file, String path, Function<InputStream, T> function) throws IOException {
        T result = null;
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry zipEntry = zipFile.getEntry(path);
            if (zipEntry != null) {
                try (InputStream input = zipFile.getInputStream(zipEntry)) {
                    result = function.apply(input);
                }
            }
        }

        return result;
    }
}

/*
 * Reads and creates the properties file that holds the application secret under the "secret"
 * property. The file location is fixed when the object is built: conf/branovia.secret under
 * catalina.base, or a file in the working directory. getKey returns null when the file is absent.
 * Otherwise it checks that group and others have no permissions and reads the value. setKey
 * creates the file readable and writable by the owner only and writes the property. Notes about
 * non-POSIX file systems go into the report builder the caller passes in.
 */
package com.branovia.upgrade.changes.v3_0;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;

/*
 * Stripped-down application secret store used by the 3.0 upgrade to encrypt API keys.
 */
public class ApplicationKeyDaoFor3_0Upgrade {
    /**
     * Shared with the caller, which shows its text; this class only appends to it.
     */
    private final StringBuilder REPORT;
    private static final String KEY_PROPERTY = "secret";

    /**
     * Resolved once per instance from system properties at construction, so later changes to
     * catalina.base do not move the file.
     */
    private File keyFile = determineKeyFile();

    // Only the owner may access the application secret
    private static final PosixFilePermission[] DISALLOWED_FILE_PERMISSIONS = {
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_EXECUTE};

    public ApplicationKeyDaoFor3_0Upgrade(StringBuilder report) {
        REPORT = report;
    }

    public String getKey() {
        // A missing file yields null rather than an error; UpgradeApiKey takes null as the signal
        // to generate and store a new key.
        if (!keyFile.exists()) {
            return null;
        }

        try {
            assertKeyFileHasCorrectPermissions();
            return readKeyFromFile();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read application secret.", e);
        }
    }

    private void assertKeyFileHasCorrectPermissions() throws IOException {
        // The permission check is skipped in dev mode.
        if (System.getProperty("dev_mode") != null) {
            return;
        }

        Set<PosixFilePermission> keyFilePermissions;
        try {
            keyFilePermissions = Files.getPosixFilePermissions(getKeyPath());
        } catch (UnsupportedOperationException e) {
            REPORT.append("Cannot check permissions for secret file under a non-POSIX operating system.");
            return;
        }

        for (PosixFilePermission disallowedPermission : DISALLOWED_FILE_PERMISSIONS) {
            // Any single group or other bit fails the check; for example rw-r----- fails on
            // GROUP_READ. The message lists the file's whole permission set.
            if (keyFilePermissions.contains(disallowedPermission)) {
                throw new IllegalStateException("Application secret file should not have this permission: " + keyFilePermissions);
            }
        }
    }

    private Path getKeyPath() throws IOException {
        // The canonical path resolves relative parts and symbolic links before the NIO calls use
        // it.
        return Paths.get(keyFile.getCanonicalPath());
    }

    private String readKeyFromFile() throws IOException {
        Properties prop = new Properties();

        try (InputStream inputStream = new FileInputStream(keyFile)) {
            prop.load(inputStream);
            // Returns null when the file exists but has no secret property.
            return prop.getProperty(KEY_PROPERTY);
        }
    }

    public void setKey(String keyStr) {
        // Owner read and write only, so the file passes assertKeyFileHasCorrectPermissions on a
        // later read.
        String rwAccessForOwner = "rw-------";
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(rwAccessForOwner);
        FileAttribute<Set<PosixFilePermission>> attributes = PosixFilePermissions.asFileAttribute(permissions);
        try {
            createFileWithRestrictiveAttributes(attributes);
            writeKeyToFile(keyStr);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create application key file", e);
        }
    }

    private void createFileWithRestrictiveAttributes(FileAttribute<Set<PosixFilePermission>> attributes) throws IOException {
        try {
            // Files.createFile throws FileAlreadyExistsException if the file is already there,
            // which setKey wraps in a RuntimeException. On a non-POSIX file system nothing is
            // created here, and the PrintStream in writeKeyToFile creates the file instead.
            Files.createFile(getKeyPath(), attributes);
        } catch (UnsupportedOperationException e) {
            REPORT.append("File system may not be POSIX, not applying permissions to generated secret file");
        }
    }

    private void writeKeyToFile(String keyStr) throws FileNotFoundException {
        // Writes one line of the form secret=<key>, which Properties.load in readKeyFromFile
        // parses back; the PrintStream truncates the file created just before.
        try (PrintStream outputStream = new PrintStream(keyFile)) {
            outputStream.print(KEY_PROPERTY);
            outputStream.print("=");
            outputStream.print(keyStr);
            outputStream.println();
        }
    }

    /**
     * Uses conf/branovia.secret under catalina.base when that is set, otherwise a file relative to
     * the working directory.
     */
    private static File determineKeyFile() {
        String base = System.getProperty("catalina.base");
        if (base != null) {
            return new File(base, "conf/branovia.secret");
        }
        return new File("test.branovia.secret");
    }

    public void cleanup() {
        keyFile.delete();
    }
}

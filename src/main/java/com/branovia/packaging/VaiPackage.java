/*
 * Wraps a zip archive on disk as a package and reads typed content out of its entries on demand.
 * Most readers go through getFromPackage, which opens the archive again, finds one entry by path
 * and hands its stream to a converter for protobuf binary, protobuf text format or JSON.
 * Converters log a parse error and return null, and callers treat that null like a missing entry,
 * falling back from a binary entry to its text twin and from the VERSION2 package-info paths to
 * the plain ones. Package info is read once by the file constructor and kept, while commands,
 * icons and custom config are read again on every call.
 */
package com.branovia.packaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.branovia.core.localization.services.Messages;
import com.branovia.vlink.VlinkProtocol;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaiPackage
{
    private static final Logger logger = LoggerFactory.getLogger(VaiPackage.class);
    /**
     * Entry paths inside the archive: each binary path is tried before its text counterpart, and
     * the VERSION2 package-info pair before the plain pair.
     */
    private static final String PACKAGE_INFO_TXT_PATH = "__PackageInfo/Package.info";
    private static final String PACKAGE_INFO_BIN_PATH = "__PackageInfo/Package.info.bin";
    private static final String COMMANDS_TXT_PATH = "commands/commands.txt";
    private static final String COMMANDS_BIN_PATH = "commands/commands.bin";
    private static final String PACKAGE_INFO_TXT_PATH_VERSION2 = "__PackageInfo/Package.infoex.bin.txt";
    private static final String PACKAGE_INFO_BIN_PATH_VERSION2 = "__PackageInfo/Package.infoex.bin";
    private static final String CUSTOM_CONFIG_JSON_PATH = "ui/customConfig.json";

    /**
     * The package info is null when no package-info entry exists or parses; file is the archive
     * that every reader reopens.
     */
    private Packaging.PackageInfo packageInfo;
    private java.io.File file;

    
    
    /**
     * Stores the given package info and file as they are, without opening or checking the archive.
     */
    public VaiPackage(Packaging.PackageInfo packageInfo, java.io.File value)
    {
        this.packageInfo = packageInfo;
        this.file = value;
    }

	public VaiPackage(java.io.File packageFile)
	{
		try {
			// A missing or zero-length file is replaced by a zip holding one empty entry named
			// dummy, so later ZipFile opens succeed; reading package info from such an archive
			// returns null.
			if (!packageFile.exists() || packageFile.length() == 0) {
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(packageFile));
				zos.putNextEntry(new ZipEntry("dummy"));
				zos.closeEntry();
				zos.close();
			}
			
	        this.file = packageFile;
	        // Package info is read here, so an archive that cannot be opened fails at construction
	        // rather than in a later getter.
	        this.packageInfo = getPackageInfo(file);
        	        
        } catch (IOException e){
            // Any I/O failure, whether writing the placeholder or reading package info, becomes an
            // IllegalArgumentException with the localized vai.file.error message, filled with the
            // file name and the cause's message.
            throw new IllegalArgumentException(Messages.message("vai.file.error",
                    new String[]{packageFile.getName(), e.getLocalizedMessage()}));
        }
	}
	
    /**
     * Prefers commands.bin and reads the text entry only when the binary one is absent or fails to
     * parse; returns null if both miss.
     */
    public VlinkProtocol.CommandSequence getCommands() throws IOException
    {
        VlinkProtocol.CommandSequence commands = getFromPackage(file, COMMANDS_BIN_PATH, getInputStreamToBinFormatFunction(VlinkProtocol.CommandSequence.class));
        if(commands == null) {
            commands = getFromPackage(file, COMMANDS_TXT_PATH, getInputStreamToTextFormatFunction(VlinkProtocol.CommandSequence.class));
        }
        return commands;
    }

    /**
     * Opens the archive, looks up path and applies converter to the entry's stream, closing the
     * archive on exit. Null means either that the entry is absent or that the converter returned
     * null. An IOException from opening the archive propagates to the caller.
     */
    static <T> T getFromPackage(final java.io.File file, final String path, final Function<InputStream, T> converter)
            throws IOException {
        try (final ZipFile zf = new ZipFile(file)) {
            final ZipEntry ze = zf.getEntry(path);
            if (ze != null) {
                final InputStream input = zf.getInputStream(ze);
                final T ret = converter.apply(input);
                input.close();
                return ret;
            }
        }
        return null;
    }

    /**
     * Reads ui/customConfig.json whole into a String with IOUtils.toString, returning null when
     * the entry is absent; it does no JSON parsing, unlike getCustomConfig.
     */
    static String getCustomConfigAsString(java.io.File file) throws IOException
    {
        try(ZipFile zf = new ZipFile(file); ) {
            ZipEntry ze = zf.getEntry(CUSTOM_CONFIG_JSON_PATH);
            if(ze != null) {
                InputStream input = zf.getInputStream(ze);
                String ret = IOUtils.toString(input);
                input.close();
                return ret;
            }

        }
        return null;
    }

    /**
     * Builds a converter that parses protobuf binary wire format into a fresh builder for
     * resultType. Any exception, including parse and reflection failures, is logged as a warning
     * and yields null, which callers take as the cue to try the text entry.
     */
    private static <T extends Message> Function<InputStream, T> getInputStreamToBinFormatFunction
            (final Class<T> resultType) {
        return new Function<InputStream, T>() {
            @Override
            public T apply(InputStream input) {
                try {
                    Message.Builder builder = getBuildForType(resultType);
                    builder.mergeFrom(input);
                    return (T)builder.build();
                } catch (Exception e) {
                    logger.warn("Error reading package ", e);
                    return null;
                }
            }
        };
    }

    /**
     * Same contract as the binary converter, but parses protobuf text format through an
     * InputStreamReader that uses the platform default charset.
     */
    static <T extends Message> Function<InputStream, T> getInputStreamToTextFormatFunction
            (final Class<T> resultType) {
        return new Function<InputStream, T>() {
            @Override
            public T apply(InputStream input) {
                try {
                    Message.Builder builder = getBuildForType(resultType);
                    TextFormat.merge(new InputStreamReader(input), builder);
                    return (T)builder.build();
                } catch (Exception e) {
                    logger.warn("Error reading package ", e);
                    return null;
                }
            }
        };
    }

    /**
     * Invokes the static no-argument newBuilder that generated protobuf message classes declare; a
     * class lacking it makes getDeclaredMethod throw NoSuchMethodException, which both converters
     * catch.
     */
    private static <T extends Message> Message.Builder getBuildForType(final Class<T> resultType)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Method buildMethod = resultType.getDeclaredMethod("newBuilder");
        return (Message.Builder) buildMethod.invoke(null);
    }

    /**
     * Tries binPath, then txtPath, and returns the first non-null result, or null.
     */
    public static Packaging.PackageInfo getPackageInfo
            (final java.io.File file, String binPath, String txtPath)
            throws IOException
    {
        Packaging.PackageInfo pi = getFromPackage(file, binPath,
                getInputStreamToBinFormatFunction(Packaging.PackageInfo.class));
        if(pi == null) {
            pi = getFromPackage(file, txtPath,
                    getInputStreamToTextFormatFunction(Packaging.PackageInfo.class));
        }
        return pi;
    }

    /**
     * Tries the VERSION2 pair first and the plain pair only if that yields nothing, so up to four
     * archive openings can happen; null means no pair produced package info.
     */
    public static Packaging.PackageInfo getPackageInfo(final java.io.File file) throws IOException
    {
        Packaging.PackageInfo pi = getPackageInfo(file,
                PACKAGE_INFO_BIN_PATH_VERSION2, PACKAGE_INFO_TXT_PATH_VERSION2);
        if(pi == null) {
            logger.debug("{} & {} were not found.  Fallback to {} & {}",
                    PACKAGE_INFO_BIN_PATH_VERSION2,
                    PACKAGE_INFO_TXT_PATH_VERSION2,
                    PACKAGE_INFO_BIN_PATH,
                    PACKAGE_INFO_TXT_PATH);
            pi = getPackageInfo(file, PACKAGE_INFO_BIN_PATH, PACKAGE_INFO_TXT_PATH);
        }
        return pi;
    }

    /**
     * Returns the whole package info held by this object; it is null when the file constructor
     * found no package-info entry.
     */
    public Packaging.PackageInfo getPackageId()
    {
        return packageInfo;
    }

    public String getDisplayName()
    {
        // Returns null when the metadata has no display name;
        // getPackageDisplayName skips this check.
        if(!packageInfo.getMetaData().hasDisplayName())
            return null;
        return packageInfo.getMetaData().getDisplayName();
    }

    public String getPackageDisplayName()
    {
        // With no hasDisplayName check, an unset field yields the protobuf getter's default value
        // rather than null.
        return packageInfo.getMetaData().getDisplayName();
    }

    public String getPayloadName(){
    	return packageInfo.getMetaData().getId().getPayloadName();
    }

    /**
     * Returns the entry's bytes, or null when iconPath names no entry. Any failure, including an
     * archive that will not open, surfaces as IllegalStateException naming the path; the entry
     * stream is closed quietly in finally and the archive by try-with-resources.
     */
    public byte[] getIcon(String iconPath)
    {
        byte[] result = null;
        InputStream inputStream = null;
        try(ZipFile zf = new ZipFile(file);)
        {
            ZipEntry ze = zf.getEntry(iconPath);
            if(ze != null)
            {
                inputStream = zf.getInputStream(ze);
                result = IOUtils.toByteArray(inputStream);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Failed to read icon " + iconPath);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * Parses ui/customConfig.json into CustomConfig with Jackson; null means the entry is absent
     * or could not be mapped, and a mapping failure is logged as a warning.
     */
    public CustomConfig getCustomConfig() throws IOException {
        return getFromPackage(file, CUSTOM_CONFIG_JSON_PATH, getJsonInputStreamToObjectFunction(CustomConfig.class));
    }

    public String getCustomConfigAsString() throws IOException {
        return getCustomConfigAsString(file);
    }

    /**
     * Creates a new ObjectMapper for each conversion and turns any error into a logged warning and
     * a null result, as the protobuf converters do.
     */
    private <T> Function<InputStream, T> getJsonInputStreamToObjectFunction(final Class<T> resultType) {
        return new Function<InputStream, T>() {
            @Override
            public T apply(InputStream input) {
                try {
                    final ObjectMapper objectMapper  = new ObjectMapper();
                    return objectMapper.readValue(input, resultType);
                } catch (Exception e) {
                    logger.warn("Error reading package ", e);
                    return null;
                }
            }
        };
    }

    public java.io.File getPackageFile()
    {
        return file;
    }

    @Override
    public String toString()
    {
        return "VaiPackage [packageInfo=" + packageInfo + ", file=" + file.getAbsolutePath() + "]";
    }
}

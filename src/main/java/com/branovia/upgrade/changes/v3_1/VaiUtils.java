/*
 * Singleton that reads the Packaging.PackageInfo protobuf message out of a package archive. It
 * tries four entries in order (version-2 binary, version-2 text, older binary, older text), and
 * the first one that parses is returned. Parsers get a builder reflectively from the message
 * class's static newBuilder. Any parse failure becomes null so the next candidate is tried, and
 * null is returned when none parses.
 */
package com.branovia.upgrade.changes.v3_1;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.branovia.packaging.Packaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

public final class VaiUtils {

    private static final String PACKAGE_INFO_TXT_PATH = "__PackageInfo/Package.info";
    private static final String PACKAGE_INFO_BIN_PATH = PACKAGE_INFO_TXT_PATH + ".bin";
    private static final String PACKAGE_INFO_TXT_PATH_VERSION2 = "__PackageInfo/Package.infoex.bin.txt";
    /**
     * Drops the four-character ".txt" suffix, giving "__PackageInfo/Package.infoex.bin".
     */
    private static final String PACKAGE_INFO_BIN_PATH_VERSION2 = PACKAGE_INFO_TXT_PATH_VERSION2.substring(0, PACKAGE_INFO_TXT_PATH_VERSION2.length() - 4);

    private VaiUtils() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's
     * class-initialisation rules make that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final VaiUtils INSTANCE = new VaiUtils();
    }

    public static VaiUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // version 2 package info first, then the older format
    public Packaging.PackageInfo getPackageInfo(File file) throws IOException {
        Packaging.PackageInfo pi = getPackageInfo(file, PACKAGE_INFO_BIN_PATH_VERSION2, PACKAGE_INFO_TXT_PATH_VERSION2);
        return pi != null ? pi : getPackageInfo(file, PACKAGE_INFO_BIN_PATH, PACKAGE_INFO_TXT_PATH);
    }

    @SuppressWarnings("rawtypes")
    private <T extends Message> GeneratedMessage.Builder getBuildForType(final Class<T> resultType) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // newBuilder is a static method, so it is invoked with a null receiver.
        Method buildMethod = resultType.getDeclaredMethod("newBuilder");
        return (GeneratedMessage.Builder)buildMethod.invoke(null);
    }

    @SuppressWarnings("unchecked")
    private Packaging.PackageInfo getPackageInfo(File file, String binPath, String txtPath) throws IOException {
        // Binary is tried first; the text entry is read only when the binary entry is absent or
        // fails to parse.
        Packaging.PackageInfo pi = ZipUtils.getInstance().readPath(file, binPath, getInputStreamToBinFormatFunction(Packaging.PackageInfo.class));
        pi = (pi != null) ? pi : ZipUtils.getInstance().readPath(file, txtPath, getInputStreamToTextFormatFunction(Packaging.PackageInfo.class));
        return pi;
    }


    @SuppressWarnings("unchecked")
    private <T extends Message> Function<InputStream, T> getInputStreamToBinFormatFunction(final Class<T> resultType) {
        return new Function<InputStream, T>() {
            @Override
            public T apply(InputStream input) {
                try {
                    GeneratedMessage.Builder builder = getBuildForType(resultType);
                    // Exceptions from reflection or parsing are swallowed, so a corrupt entry
                    // looks the same as a missing one.
                    builder.mergeFrom(input);
                    return (T)builder.build();
                } catch (Exception ignore) {
                    return null;
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T extends Message> Function<InputStream, T> getInputStreamToTextFormatFunction(final Class<T> resultType) {
        return new Function<InputStream, T>() {
            @Override
            public T apply(InputStream input) {
                try {
                    GeneratedMessage.Builder builder = getBuildForType(resultType);
                    // The reader uses the platform default charset to decode the text-format
                    // message.
                    TextFormat.merge(new InputStreamReader(input), builder);
                    return (T)builder.build();
                } catch (Exception ignore) {
                    return null;
                }
            }
        };
    }
}

/*
 * Builds the zip packages that carry a vlink command sequence to an agent. With no package path, a
 * new archive is written holding the commands, an empty package info and any payload entries. With
 * a stored package, either the commands are merged into a temp copy of it, or the stored file is
 * returned unchanged beside a separate commands-only zip. Merging uses TrueZIP in place, or an
 * external Python script for upgrades when the system config asks for it. Commands and package
 * info are each written twice, as protobuf text and as binary, at fixed entry paths.
 */
package com.branovia.es.connector.channel;

import static com.branovia.install.Installer.InstallOperation.OPERATION_UPGRADE;

import com.google.protobuf.TextFormat;
import com.branovia.es.config.SystemConfig;
import com.branovia.packaging.Packaging.PackageInfo;
import com.branovia.packaging.Packaging.PackageMeta;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vlink.VlinkProtocol.Command;
import com.branovia.vlink.VlinkProtocol.CommandSequence;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackageCreator {

    /**
     * These three patterns are the version alternatives in the file-name test below. The 2.0
     * pattern ends in a single digit, but the extra "+" added in that test lets it match any run
     * of digits.
     */
    private static final String VERSION_2_0_0 = "2\\.0\\.\\d";
    private static final String VERSION_2_2_0 = "2\\.2\\.0";
    private static final String DEV_VERSION = "0\\.0\\.0";
    /**
     * Entry paths shared by the TrueZIP writers and the plain ZipOutputStream writer, so every
     * package this class builds has its info at the same place.
     */
    static final String PACKAGE_INFO_ENTRY_PATH = "__PackageInfo/Package.info";
    static final String PACKAGE_INFO_BIN_ENTRY_PATH = "__PackageInfo/Package.info.bin";

    // could be .../folder/folder/MyAgent_0.0.0.11.vai or MyAgent_0.0.0.11.vai with no (/)
    boolean isPackageInMultipleFileDeployFormat(String fileName) {
        // The whole name must match, and ".+" also covers leading folders. Trace
        // "MyAgent_0.0.0.11.vai": ".+_" takes "MyAgent_", the group takes "0.0.0", then ".11" and
        // ".vai" match.
        Pattern regexPattern = Pattern.compile(".+_(" + DEV_VERSION + "|" + VERSION_2_2_0 + "|" + VERSION_2_0_0 + "+)\\.\\d+\\.vai$");
        Matcher matcher = regexPattern.matcher(fileName);
        // The result is inverted: a name that matches, such as the trace above, gives false.
        // "MyAgent_3.1.0.5.vai" does not match, so it gives true.
        return !matcher.matches();
    }

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Returns either one file or two files for the channel to send. A null pkgPath always builds a
     * new package from the commands and payloadMap, and payloadMap must then be non-null.
     * Otherwise pkgPath is resolved under the configured agent packages folder.
     */
    public List<File> getOrCreateVagentPackFiles(String pkgPath, CommandSequence commandSequence, boolean shouldUseMergedTempFile, Map<String, Supplier<byte[]>> payloadMap) throws IOException {
        if (pkgPath == null) {
            return createPackage(commandSequence, payloadMap);
        }
        boolean upgrading = hasUpgradeCommand(commandSequence);
        boolean packageInMulitpleFileDeployFormat = isPackageInMultipleFileDeployFormat(pkgPath);

        // Any one of these conditions forces a single merged file: the caller's flag, a name that
        // matches the version pattern, or an install-vlink upgrade command. Only when none holds
        // are the stored package and a separate commands zip returned.
        if( shouldUseMergedTempFile || !packageInMulitpleFileDeployFormat || upgrading) {
            File mergedTempFile = createMergedPayloadAndCommandTempFile(pkgPath, commandSequence);
            return toList(mergedTempFile);
        } else {
            return getVagentPackAndCreateCommandsPackageTempFile(pkgPath, commandSequence);
        }
    }

    private List<File> createPackage(CommandSequence cmdSeq, Map<String, Supplier<byte[]>> payloadMap) throws IOException {
        File outFilename = File.createTempFile("vlinkpkg", "tmp.zip");
        // The temp file is deleted so that mkdir below can create a fresh archive at that path
        // rather than open an existing empty file.
        outFilename.delete();
        TFile tf = new TFile(outFilename.getAbsoluteFile());

        tf.mkdir();
        addCommands(cmdSeq, tf);
        addEmptyPackageInfo(tf);
        addPayload(payloadMap, tf);

        // Unmounting writes the archive's pending entries to outFilename. Until then the file on
        // disk is not a finished zip.
        TVFS.umount(tf);
        List<File> result = new ArrayList<>();
        result.add(outFilename);
        return result;
    }

    private void addPayload(Map<String, Supplier<byte[]>> payloadMap, TFile tf) throws IOException {
        // Each key becomes an entry under "payload/", and its supplier is called once, while that
        // entry is being written.
        for (Entry<String, Supplier<byte[]>> payload : payloadMap.entrySet()) {
            TFile payloadFile = new TFile(tf, "payload/" + payload.getKey());
            payloadFile.createNewFile();
            try (TFileOutputStream out = new TFileOutputStream(payloadFile);) {
                out.write(payload.getValue().get());
            }
        }
    }

    /**
     * The commands are written in both text and binary form, so a reader can use either one.
     */
    private void addCommands(CommandSequence cmdSeq, TFile tf) throws IOException {
        addCommandsTxt(cmdSeq, tf);
        addCommandsBin(cmdSeq, tf);
    }

    private void addCommandsBin(CommandSequence cmdSeq, TFile tf) throws IOException {
        TFile commandsFile = new TFile(tf, "commands/commands.bin");
        commandsFile.createNewFile();

        try (TFileOutputStream out = new TFileOutputStream(commandsFile);) {
            cmdSeq.writeTo(out);
        }
    }

    private void addCommandsTxt(CommandSequence cmdSeq, TFile tf) throws IOException {
        TFile commandsFile = new TFile(tf, "commands/commands.txt");
        commandsFile.createNewFile();

        try (TFileOutputStream out = new TFileOutputStream(commandsFile);) {
            TextFormat.print(cmdSeq, new PrintStream(out));
        }
    }

    private void addEmptyPackageInfo(TFile tf) throws IOException {
        // The metadata is empty but still set, so the written info carries a present metadata
        // field.
        PackageInfo pkgInfoMsg = PackageInfo.newBuilder().setMetaData(PackageMeta.newBuilder()).build();

        addPackageInfoEntry(tf, pkgInfoMsg);
        addPackageInfoBin(tf, pkgInfoMsg);
    }

    private void addPackageInfoBin(TFile tf, PackageInfo pkgInfoMsg) throws IOException {
        TFile binPackageInfoFile = new TFile(tf, PACKAGE_INFO_BIN_ENTRY_PATH);
        binPackageInfoFile.createNewFile();

        try (TFileOutputStream out = new TFileOutputStream(binPackageInfoFile);) {
            pkgInfoMsg.writeTo(out);
        }
    }

    private void addPackageInfoEntry(TFile tf, com.branovia.packaging.Packaging.PackageInfo pkgInfoMsg) throws IOException {
        TFile pkgInfo = new TFile(tf, PACKAGE_INFO_ENTRY_PATH);
        try (TFileOutputStream out = new TFileOutputStream(pkgInfo);) {
            TextFormat.print(pkgInfoMsg, new PrintStream((out)));
        }
    }

    private File mergeWithPackageInternal(String pkgPath, CommandSequence commandSequence) throws IOException {

        return mergeWithPackage(new FileInputStream(branoviaProperties.getAgentPackagesPath() + File.separatorChar + pkgPath), commandSequence);
    }

    private List<File> toList(File result) {
        List<File> resultList = new ArrayList<File>(1);
        resultList.add(result);
        return resultList;
    }

    /**
     * The list order is fixed: first the stored package file, left as it is, then a temp zip with
     * only the commands and an empty info.
     */
    private List<File> getVagentPackAndCreateCommandsPackageTempFile(String path, CommandSequence commandSequence) throws IOException {

        File payloadFile = new File(branoviaProperties.getAgentPackagesPath() + File.separatorChar + path);
        File commandsFile = createTempZipFileForCommands(commandSequence);
        List<File> result = new ArrayList<>();
        result.add(payloadFile);
        result.add(commandsFile);
        return result;
    }

    private File createMergedPayloadAndCommandTempFile(String pkgPath, CommandSequence commandSequence) throws IOException {

        final boolean useExternalZipForUpgrades = SystemConfig.getInstance().isUpdatePackageUseExternalZip();
        boolean upgrading = hasUpgradeCommand(commandSequence);
        // The external script runs only when both hold. Merges that are not upgrades always use
        // the TrueZIP path, whatever the config says.
        boolean useExternalZip = upgrading && useExternalZipForUpgrades;

        if (!useExternalZip) {
            // use the default mechanism of merging commands tmp internal zip file with source zip
            // file
            return mergeWithPackageInternal(pkgPath, commandSequence);
        } else {
            // use external script
            return mergeWithPackagePythonZip(
                    new FileInputStream(branoviaProperties.getAgentPackagesPath() + File.separatorChar + pkgPath), commandSequence);
        }

    }

    /**
     * Scans every command without stopping early. It returns true if at least one has an
     * install-vlink action equal to OPERATION_UPGRADE, and false for an empty sequence.
     */
    private boolean hasUpgradeCommand(CommandSequence commandSequence) {
        boolean upgrading = false;
        for (Command cmd : commandSequence.getCommandsList()) {
            if ((cmd.hasInstallVlink())
                    && (cmd.getInstallVlink().getActionType().equals(OPERATION_UPGRADE))) {
                upgrading = true;
            }
        }
        return upgrading;
    }

    private ZipOutputStream getZipOutputStream(File zipFile) throws FileNotFoundException {

        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        return new ZipOutputStream(bufferedOutputStream);
    }

    private File createTempZipFileForCommands(CommandSequence commandSequence)
            throws IOException {

        File zipFile = File.createTempFile("vlink-commands-", ".zip");
        // deleteOnExit removes this file only when the JVM ends.
        zipFile.deleteOnExit();

        createCommandsPackage(commandSequence, zipFile);

        return zipFile;
    }

    /**
     * Writes four entries in this order: commands text, commands binary, package info text and
     * package info binary. It does the same as the TrueZIP path, but to a plain stream.
     */
    void createCommandsPackage(CommandSequence commandSequence, File zipFile) throws IOException {

        ZipOutputStream zipOutputStream = getZipOutputStream(zipFile);

        // creating commands.txt
        ZipEntry commandsTxtEntry = new ZipEntry("commands/commands.txt");
        zipOutputStream.putNextEntry(commandsTxtEntry);
        // The PrintStream is left unclosed on purpose, because closing it would also close the zip
        // stream before the entries that follow.
        TextFormat.print(commandSequence, new PrintStream((zipOutputStream)));
        zipOutputStream.closeEntry();

        // creating commands.bin
        ZipEntry commandsBinaryEntry = new ZipEntry("commands/commands.bin");
        zipOutputStream.putNextEntry(commandsBinaryEntry);
        commandSequence.writeTo(zipOutputStream);
        zipOutputStream.closeEntry();

        PackageInfo pkgInfoMsg = PackageInfo.newBuilder().setMetaData(PackageMeta.newBuilder()).build();

        // creating infotxt
        ZipEntry infoTxtEntry = new ZipEntry(PACKAGE_INFO_ENTRY_PATH);
        zipOutputStream.putNextEntry(infoTxtEntry);
        TextFormat.print(pkgInfoMsg, new PrintStream(zipOutputStream));
        zipOutputStream.closeEntry();

        // creating infobinary
        ZipEntry infoBinaryEntry = new ZipEntry(PACKAGE_INFO_BIN_ENTRY_PATH);
        zipOutputStream.putNextEntry(infoBinaryEntry);
        pkgInfoMsg.writeTo(zipOutputStream);
        zipOutputStream.closeEntry();

        zipOutputStream.flush();
        zipOutputStream.close();
    }

    private File mergeWithPackage(InputStream zipPackageToMergeInto, CommandSequence cmdSeqToAdd) throws IOException {
        File outFilename = File.createTempFile("vlinkpkg", "tmp.zip");
        // The stored package is never changed. Only this temp copy is opened as an archive and
        // edited.
        FileUtils.copyInputStreamToFile(zipPackageToMergeInto, outFilename);
        TFile tf = new TFile(outFilename);
        try {
            tf.setWritable(true);

            // The old commands directory is cleared first, so no command entries from the stored
            // package survive beside the new ones. Payload and other entries are kept.
            cleanCmdDir(tf);

            addCommands(cmdSeqToAdd, tf);
        } finally {
            // Unmounting in finally commits the edits, or releases the archive, even when a write
            // fails.
            TVFS.umount(tf);
        }
        return outFilename;
    }

    // Merges the commands into a copy of the package using an external python script
    private File mergeWithPackagePythonZip(InputStream pkgSupply, CommandSequence cmdSeq) throws IOException {

        File outFilename = File.createTempFile("vlinkpkg", "tmp.zip");
        FileUtils.copyInputStreamToFile(pkgSupply, outFilename);
        // The script gets the commands only in text format. No binary form is written on this
        // path.
        File commandFilename = File.createTempFile("command", "tmp.txt");

        try (FileOutputStream out = new FileOutputStream(commandFilename)) {
            TextFormat.print(cmdSeq, new PrintStream(out));
        }

        List<String> commands = new ArrayList<>();
        // The argument order is the interpreter, then the script, then the package copy and then
        // the commands file. The interpreter is looked up through the process's path.
        commands.add("python.exe");
        commands.add(SystemConfig.getInstance().getPackageMergeScript().getCanonicalPath());
        commands.add(outFilename.getCanonicalPath());
        commands.add(commandFilename.getCanonicalPath());
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        // The script's output is discarded, so a full pipe cannot block it.
        processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = processBuilder.start();
        try {
            process.getOutputStream().close();
            // The script edits the package copy in place; that copy's path is returned once it
            // ends with a zero exit status.
            int exitCode = process.waitFor();
            // On failure, both temp files are removed before the error is thrown, so nothing is
            // left for the caller to clean up.
            if (exitCode != 0) {
                commandFilename.delete();
                outFilename.delete();
                throw new IOException("python script exited with status " + exitCode);
            }
        } catch (InterruptedException ignore) {
            // An interrupted wait is reported as an IOException that keeps the
            // InterruptedException as its cause.
            throw new IOException("python script run cause exception", ignore);
        }

        // On success, only the commands file is removed. The edited package copy is returned and
        // now belongs to the caller.
        commandFilename.delete();
        return outFilename;
    }

    private void cleanCmdDir(TFile packageFile) throws IOException {
        // The directory is always created again, even when the source package had none, so
        // addCommands has a place to write into.
        TFile cmdDir = new TFile(packageFile, "commands");
        cmdDir.setWritable(true);
        if (cmdDir.isDirectory()) {
            TFile.rm_r(cmdDir);
        }
        cmdDir.mkdir();
    }

}

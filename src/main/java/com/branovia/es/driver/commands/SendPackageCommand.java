package com.branovia.es.driver.commands;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.connector.channel.PackageCreator;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.vlink.commands.KeepPackageNotSupportedModifier;
import com.branovia.es.vlink.commands.VLinkCommandFactoryHelper;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one or more package files to the agent. It uses the multi-file archive only when the
 * agent's Accept header asks for it.
 */
public class SendPackageCommand extends  BaseWebCommand {

    private static final Logger logger = LoggerFactory.getLogger(SendPackageCommand.class);

    private PackageCreator packageCreator;
    private VLinkCommandFactoryHelper commandFactoryHelper;
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;

    /**
     * Collaborators come from the singleton bean container when the command is built, not when it
     * is sent.
     */
    SendPackageCommand(RequestState commands) {
        this.commands = commands;
        final SpringBeanContainer springBeanContainer = SpringBeanContainer.getInstance();
        this.packageCreator = springBeanContainer.getPackageCreator();
        this.commandFactoryHelper = springBeanContainer.getVLinkCommandFactoryHelper();
        this.branoviaAgentFeatureSupportUtil = springBeanContainer.getBranoviaAgentFeatureSupportUtil();
    }

    @Override
    public void sendCommandToVlink(AsyncContext connection) throws IOException {
        List<File> packageFiles = null;

        try {
            // The format must be chosen before the package is created, because it decides whether
            // the files are merged.
            boolean shouldUseMergedTempFile = shouldUseMergedTempFile(connection);
            packageFiles = createPackage(shouldUseMergedTempFile);
            sendSeveralPackagesToVlink(packageFiles, connection);
        } finally {
            //delete the temp package file even if sending failed
            if (packageFiles != null) {
                // If creating the package threw, packageFiles is still null and nothing is
                // deleted.
                deleteTempPackageFile(packageFiles);
            }
        }
    }

    private List<File> createPackage(boolean shouldUseMergedTempFile) throws IOException {
        final BaseServer server = commands.getBaseServer();
        String packagePath = null;
        KeepPackageNotSupportedModifier modifier = null;

        // When download by URL is supported, packagePath stays null. Missing package metadata
        // counts as unsupported for both features.
        if (!isDownloadByUrlSupported(server)) {
            packagePath = commandFactoryHelper.getUniquePackagePathFrom(commands.getVLinkCommandList(), server);
        }
        if (!isKeepPackageSupported(server)) {
            modifier = new KeepPackageNotSupportedModifier();
        }
        final VlinkProtocol.CommandSequence commandSequence = commandFactoryHelper.createCommandSequence(commands, modifier);

        // Commands without a payload are skipped. Collectors.toMap throws IllegalStateException if
        // two commands share a payload key. Suppliers are passed on, not invoked.
        Map<String, Supplier<byte[]>> payloadMap = commands.getVLinkCommandList().stream()
                .map(Command::getPayload).filter(Objects::nonNull)
                .flatMap(pl -> pl.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        return packageCreator.getOrCreateVagentPackFiles(packagePath, commandSequence, shouldUseMergedTempFile, payloadMap);
    }

    private boolean isDownloadByUrlSupported(BaseServer server) {
        final Packaging.PackageMeta branoviaPackage = server.getBranoviaPackage();

        return branoviaPackage != null
                && branoviaAgentFeatureSupportUtil.isDownloadByUrl(branoviaPackage);
    }

    private boolean isKeepPackageSupported(BaseServer server) {
        final Packaging.PackageMeta branoviaPackage = server.getBranoviaPackage();

        return branoviaPackage != null
                && branoviaAgentFeatureSupportUtil.isKeepPackage(branoviaPackage);
    }

    private void deleteTempPackageFile(List<File> pkgs) {
        // Only the last entry is deleted. An empty list throws IndexOutOfBoundsException.
        final int indexToDelete = pkgs.size() - 1;
        deleteLocalPackage(pkgs.get(indexToDelete));
    }

    private boolean deleteLocalPackage(File pkg) {
        boolean fileDeleted = false;
        try {
            // File.delete returns false instead of throwing on most failures, and that result is
            // not logged.
            fileDeleted = pkg.delete();
        } catch (Exception ex) {
            logger.warn("Error deleting a file " + pkg.getAbsolutePath() + " ignoring.", ex);
        }
        return fileDeleted;
    }

    private void sendSeveralPackagesToVlink(List<File> packageFiles, AsyncContext connection) throws IOException, LongPollConnectionUnavailableException {
        logger.debug("Got {} files to send to connector", packageFiles.size());
        HttpServletResponse response = (HttpServletResponse) connection.getResponse();
        // Content-Length is set before any body bytes are written.
        updateContentLength(response, packageFiles);

        /*
         * A single package is sent as is, without branoviaArchive
         */
        if (packageFiles.size() == 1) {
            // write single file as binary
            sendSinglePackageToVlink(packageFiles.get(0), response);
        } else {
            sendSeveralPackagesToVlink(packageFiles, response);
        }
    }

    /**
     * Each file is written as an 8-byte little-endian size followed by its raw bytes.
     */
    private void sendSeveralPackagesToVlink(List<File> packageFiles, HttpServletResponse response) throws IOException {
        // write several files as branoviaArchive
        OutputStream out = response.getOutputStream();
        response.setContentType(APPLICATION_VND_BRANOVIA_MULTIPLE_FILES);
        for (File file : packageFiles) {
            long fileSize = file.length();
            writeLongLittleEndian(fileSize, out);
            FileUtils.copyFile(file, out);
            out.flush();
            logger.debug("Sent file {} with size {}", file.getName(), fileSize);
        }
    }

    void updateContentLength(HttpServletResponse response, List<File> packageFiles) {
        //size of the content to be inserted as Content-Length to response
        //for a single file - the length of the file
        //for n files: total length of all files + n * 8 bytes of sizes of a file
        int totalLen = 0;
        // For example, files of 100 and 300 bytes give 8+100+8+300 = 416. A single file has no
        // size prefix.
        if (packageFiles.size() == 1) {
            File file = packageFiles.get(0);
            totalLen = (int)file.length();
        } else {
            final int reportedFileSizeLittleEndian = 8;
            for (File file : packageFiles) {
                totalLen += reportedFileSizeLittleEndian + file.length();
            }
        }
        response.setContentLength(totalLen);
    }

    /**
     * A missing Accept header means a merged single file. The check is a substring match, so the
     * type may appear among other types.
     */
    boolean shouldUseMergedTempFile(AsyncContext connection) {
        HttpServletRequest request = (HttpServletRequest) connection.getRequest();
        String acceptContentType = request.getHeader("Accept");
        /*
         * If the Accept header contains application/vnd.branovia.multipleFiles, several files are sent in one response.
         * Otherwise a single merged file is used.
         */
        return acceptContentType == null || !acceptContentType.contains(APPLICATION_VND_BRANOVIA_MULTIPLE_FILES);
    }

    private static void writeLongLittleEndian(long value, OutputStream out)
            throws IOException {
        // Writes the low byte first. For example, 258 is written as 02 01 00 00 00 00 00 00.
        // OutputStream.write keeps only the low 8 bits.
        for (int i = 0; i < 8; i++) {
            out.write((int) value);
            value >>= 8;
        }
    }

    private void sendSinglePackageToVlink(File packageFile, HttpServletResponse response) throws IOException, LongPollConnectionUnavailableException {
        // Raw bytes with no size prefix, matching the single-file Content-Length.
        response.setContentType(APPLICATION_OCTET_STREAM);
        FileUtils.copyFile(packageFile, response.getOutputStream());
    }

    @Override
    public void commandFinishedAction(CommandCallback clb) {
        CommandResult result = new CommandResult(ResultTypeEnum.Success);
        clb.commandProgress(commands, result, false);
    }
}

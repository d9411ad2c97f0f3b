/*
 * A file channel that signs each file before sending it. The file is signed with the configured
 * package key, and the remote name gets a ".signed" suffix added. The signed local file is deleted
 * after the send, whether or not the send succeeds.
 */
package com.branovia.es.connector.channel;

import com.google.common.base.Optional;
import com.branovia.RemoteFileOps;
import com.branovia.es.config.SystemConfig;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningFileSessionChannel extends FileSessionChannel {

    private static final Logger logger = LoggerFactory.getLogger(SigningFileSessionChannel.class);


    public SigningFileSessionChannel(RemoteFileOps vm, String remoteBaseFolder, char dirSeparator) {
        super(vm, remoteBaseFolder, dirSeparator);
    }

    @Override
    public String send(File localFile, DataType dataType, Optional<String> dataName) throws IOException {

        byte[] key = SystemConfig.getInstance().getPackageSignatureKey();
        // Signing renames the caller's file, so from here on localFile refers to the ".signed"
        // file. After the delete below, neither the original nor the signed file is left on disk.
        localFile = PackageSigner.sign(localFile, key);
        String remoteName = getRemoteName(dataName) + ".signed";

        try {
            return super.send(localFile, dataType, Optional.of(remoteName));
        } finally {
            try {
                // A failed delete is only logged, so a cleanup problem never hides the send's
                // result or exception.
                localFile.delete();
            } catch (Exception e) {
                logger.warn ("Error deleteing a file " + localFile.getAbsolutePath() + " ignoring.", e);
            }
        }
    }


}

/*
 * Signs a package file by computing an HMAC-SHA256 over its whole content with the given key. It
 * then appends a four-byte header followed by the MAC to that same file, and renames the file with
 * a ".signed" suffix. The caller's file is changed in place and no longer exists under its old
 * name once signing succeeds.
 */
package com.branovia.es.connector.channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.io.MacOutputStream;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageSigner {
    private static final Logger logger = LoggerFactory.getLogger(PackageSigner.class);

    public static File sign(File pkg, byte[] key) throws IOException {

        logger.debug ("Computing HMAC for package " + pkg);
        byte[] hmac = computeHmac(pkg, key);
        return appendHmac(pkg, hmac);
    }

    private static byte[] computeHmac(File packagePath, byte[] key) throws IOException {
        // generate HMAC of the file
        KeyParameter secretKeySpec = new KeyParameter(key);

        Mac mac = new HMac(new SHA256Digest());
        // The MAC is computed over the file's bytes before anything is appended, so the header and
        // MAC are not covered by it.
        mac.init(secretKeySpec);

        try (MacOutputStream mos = new MacOutputStream(mac)) {

            FileUtils.copyFile(packagePath, mos);
            mos.flush();
        }

        // Compute hash:
        byte[] macBytes = new byte[mac.getMacSize()];

        mac.doFinal(macBytes, 0);
        return macBytes;
    }

    private static File appendHmac(File packagePath, byte[] hmac) throws IOException {
        // Append magic header
        byte[] hmacHceader = { 0, 0, 0, 0 };
        // Append mode adds 4 + 32 bytes to the end of the file. If the rename below fails, the
        // file keeps these bytes under its original name.
        try (FileOutputStream fileOutputStream = new FileOutputStream(packagePath, true)) {
            fileOutputStream.write(hmacHceader);
            fileOutputStream.write(hmac);
        }

        File signedFile = new File(packagePath + ".signed");

        if (packagePath.renameTo(signedFile)) {
            return signedFile;
        }

        throw new IOException("Failed to rename package file from " + packagePath.getAbsolutePath() + " to "
                + signedFile.getAbsolutePath());
    }

}

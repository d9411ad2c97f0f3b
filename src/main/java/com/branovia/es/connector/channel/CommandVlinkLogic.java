/*
 * Builds the package files for a command sequence and sends each one over a channel as COMMAND
 * data. All packages from one call share a name stem taken from the current time, and each name
 * ends with the package's 1-based position and the package count. The chained setter stores an
 * optional payload map, which is handed unchanged to the package creator together with the package
 * path and the commands. Cleanup of the local package runs even when a send fails.
 */
package com.branovia.es.connector.channel;

import com.google.common.base.Optional;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandVlinkLogic implements VlinkCommandLogic{
    private final static Logger logger = LoggerFactory.getLogger(CommandVlinkLogic.class);
    private String packagePath;
    private VlinkProtocol.CommandSequence cmds;
    private Map<String, Supplier<byte[]>> payload;
    private SpringBeanContainer springBeanContainer = SpringBeanContainer.getInstance();
    private PackageCreator packageCreator = springBeanContainer.getPackageCreator();

    public CommandVlinkLogic(String packagePath, VlinkProtocol.CommandSequence cmds) {
        this.packagePath = packagePath;
        this.cmds = cmds;
    }

    public Map<String, Supplier<byte[]>> getPayload() {
        return payload;
    }

    public CommandVlinkLogic setPayload(Map<String, Supplier<byte[]>> payload) {
        this.payload = payload;
        return this;
    }

    @Override
    public CommandResult executeCommand(Channel channel) throws IOException {
        // The false argument and the payload are passed straight through, so the creator decides
        // whether to reuse or build the files.
        List<File> pkgs = packageCreator.getOrCreateVagentPackFiles(packagePath, cmds, false, getPayload());

        String randomPartOfFileName = createRandomPartOfFileName();
        int i =0;
        try {
            for (File pkg : pkgs) {
                // Pre-increment makes the position 1-based; with three packages the names end
                // "_1_3", "_2_3" and "_3_3" after the shared stem.
                String seqPaertOfFileName = ++i + "_" + pkgs.size();
                String fileName = randomPartOfFileName + "_" + seqPaertOfFileName;
                channel.send(pkg, DataType.COMMAND, Optional.of(fileName));
            }
        } finally {
            // In a finally block so the temp package is removed whether the loop finishes or a
            // send throws.
            deleteTempPackageFile(pkgs);
        }
        return new CommandResult(ResultTypeEnum.Success);
    }

    /**
     * Gives "Z", the epoch milliseconds and "_0", so a clock value of 123 yields "Z123_0". Two
     * calls in the same millisecond produce the same stem.
     */
    private String createRandomPartOfFileName() {
        long currentTimeInMillis = System.currentTimeMillis();
        String prefix = "Z";
        String placeHolder = "0";
        return prefix + currentTimeInMillis + "_" + placeHolder;
    }

    private void deleteTempPackageFile(List<File> pkgs) {
        int indexToDelete = pkgs.size() - 1;
        deleteLocalPackage(pkgs.get(indexToDelete));
    }

    /**
     * Exceptions from the delete are logged and swallowed so cleanup never hides the result or
     * error of the send.
     */
    private void deleteLocalPackage(File pkg) {
        try {
            pkg.delete();
        } catch (Exception e) {
            logger.warn("Error deleteing a file " + pkg.getAbsolutePath() + " ignoring.", e);
        }
    }



}

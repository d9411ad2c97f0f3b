/*
 * Reads an installer status file made of key=value lines into a StatusFileData holder. Keys are
 * matched case-insensitively, and the channel directory, error code, message and message id are
 * taken from the resulting map.
 */
package com.branovia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectorInstallStatusFileUtil {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private static final String CHANNEL_PREFIX = "channel";
    private static final String ERR_CODE_PREFIX = "code";
    private static final String ERR_MSG_PREFIX = "error";
    private static final String ERR_MSG_ID_PREFIX = "msgid";

    /**
     * A plain mutable holder; the error code is 0 until it is set.
     */
    public static class StatusFileData {
        public String errMsg;
        public long errCode = 0;
        public String channelDir;
        public String msgid;
    }

    public StatusFileData parse(File tmpInstLog) throws IOException {
        StatusFileData statusFileData = new StatusFileData();

        Map<String, String> statusMap = new TreeMap<>();
        List<String> lines = Files.readAllLines(Paths.get(tmpInstLog.getAbsolutePath()));
        for (String line : lines) {
            String[] nameVal = line.split("=");
            // Lines without "=" and lines with an empty value, such as "code=", split into fewer
            // than two parts and are skipped.
            if (nameVal.length < 2) {
                continue;
            }
            // Only the text between the first and second "=" is kept, so "error=a=b" stores "a".
            // If a key repeats, its last line wins.
            statusMap.put(nameVal[0].trim().toLowerCase(), nameVal[1].trim());
        }

        log.debug("Received content of install status file: {}", String.join("\n", lines));

        statusFileData.channelDir = statusMap.get(CHANNEL_PREFIX);
        // The code key is required: if it is absent, Long.parseLong receives null and throws
        // NumberFormatException.
        statusFileData.errCode = Long.parseLong(statusMap.get(ERR_CODE_PREFIX));
        statusFileData.errMsg = statusMap.get(ERR_MSG_PREFIX);
        statusFileData.msgid = statusMap.get(ERR_MSG_ID_PREFIX);

        return statusFileData;
    }
}

/*
 * Downloads a FILES resource with the given name into a new temp file, marks that file for
 * deletion when the JVM exits, and returns it in a successful CommandResult.
 */
package com.branovia.es.connector.channel;

import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GetLogsFileCommandLogic extends GetFileCommandLogic implements VlinkCommandLogic {
    private static final String PREFIX = "filesFromVlink";
    private String fileName;

    public GetLogsFileCommandLogic(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public CommandResult executeCommand(Channel channel) throws IOException {
        File file = File.createTempFile(PREFIX, null);
        file.deleteOnExit();
        // The inherited helper already closes fos, and the second close by try-with-resources has
        // no further effect on a FileOutputStream.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            getByteArrayOutputStream(channel, DataType.FILES, fileName, fos);
        }
        return new CommandResult(ResultTypeEnum.Success, file);
    }
}

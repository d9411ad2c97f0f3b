/*
 * Turns one already-split CSV row of exactly four fields into an ImportedTagRecord, and rejects
 * rows of any other width with an IllegalArgumentException.
 */
package com.branovia.core.endpoints.utils;

import com.branovia.core.endpoints.entities.ImportedTagRecord;
import com.branovia.utils.parsing.csv.CsvRecordParser;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.stereotype.Component;

@Component
public class TagRecordParser implements CsvRecordParser<ImportedTagRecord> {

    /**
     * Column positions are fixed: tag name, server name, host name, then IP.
     */
    private static final int EXPECTED_RECORD_LENGTH = 4;
    private static final int TAG_NAME_INDEX         = 0;
    private static final int SERVER_NAME_INDEX      = 1;
    private static final int HOST_NAME_INDEX        = 2;
    private static final int IP_INDEX               = 3;

    @Override
    public ImportedTagRecord parse(String[] fields) {
        // Validation runs first so that the fixed index reads below cannot go out of bounds.
        validate(fields);
        return new ImportedTagRecord()
                .setTagName     (fields[TAG_NAME_INDEX])
                .setServerName  (fields[SERVER_NAME_INDEX])
                .setHostName    (fields[HOST_NAME_INDEX])
                .setIp          (fields[IP_INDEX]);
    }

    private void validate(String[] strings) {
        // A null or empty array also fails here, and a five-field row is rejected rather than
        // truncated.
        if(!ArrayUtils.isEmpty(strings) && strings.length == EXPECTED_RECORD_LENGTH)
            return;

        throw new IllegalArgumentException("Failed to parse row: "+ Arrays.toString(strings) +" since exactly "+ EXPECTED_RECORD_LENGTH +" fields are expected");
    }
}

/*
 * Builds the ordered list of report columns from a text config in which each `apiName=Column
 * Title` line names a known API field and its column title. Only the first readable resource is
 * parsed; unreadable ones are skipped, and the ones after it are ignored. A read failure is logged
 * and rethrown. The list holds shared enum constants whose titles are set in place, so every
 * holder of a constant sees its latest title.
 */
package com.branovia.management.tenable.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class TenableScCSVReport {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Keeps file order. If a key repeats, the same constant is added twice, and both entries show
     * the last title given.
     */
    private final List<TenableScCSVReportColumn> columns = new LinkedList<>();

    public List<TenableScCSVReportColumn> getColumns() {
        return columns;
    }

    /**
     * Each call replaces the previous columns rather than adding to them.
     */
    public void setLocations(Resource[] locations) throws IOException {
        parseConfig(locations);
    }

    private void parseConfig(Resource[] locations) throws IOException {
        columns.clear();
        // A null or empty array leaves the column list empty.
        if (ArrayUtils.isEmpty(locations)) {
            return;
        }
        for (Resource r :  locations) {
            if (!r.isReadable()) {
                continue;
            }
            try (
                    InputStream is = r.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is))
            ) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // A blank line trims to "", splits into one part and is skipped by the length
                    // check below.
                    if (line.startsWith("#")) {
                        continue; // skip comments
                    }
                    // The limit of 2 keeps any later "=" in the title, so "ip=IP=addr" gives the
                    // key "ip" and the title "IP=addr".
                    String[] split = line.split("=", 2);
                    if (split.length != 2) {
                        continue;
                    }
                    String apiName = split[0].trim();
                    TenableScCSVReportColumn byApiName = TenableScCSVReportColumn.getByApiName(apiName);
                    if (byApiName != null) {
                        String columnName = split[1].trim();
                        // An empty title falls back to the key, so "dnsName=" gives the title
                        // "dnsName".
                        columns.add(byApiName.setColumnName(StringUtils.isEmpty(columnName) ? apiName : columnName));
                    }
                }
            } catch (IOException e) {
                logger.error(
                        "Cannot parse {} SCV report configuration from file {}",
                        "Tenable.sc",
                        r.getFilename(),
                        e
                );
                // Rethrowing stops the loop, so no later resource is tried after a failure.
                throw e;
            }
            break;
        }
    }


}

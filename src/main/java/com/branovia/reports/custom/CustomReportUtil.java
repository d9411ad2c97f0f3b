/*
 * Base for hand-built CSV reports: writeReport runs prepareData, writes the quoted header from
 * getHeader, then writes one line per row built by the subclass's writeObject. writeObject fills a
 * StringBuilder through the append helpers, which quote each cell and add a trailing comma that
 * processObject strips. The other helpers turn sorted lists, enum names and Windows KB titles into
 * cells.
 */
package com.branovia.reports.custom;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class CustomReportUtil<T> {
    /**
     * The % suffix multiplies by 100, so 0.1234 prints as 12.34%.
     */
    final DecimalFormat percents = new DecimalFormat("##.##%");
    final FastDateFormat dateFormat = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm");

    static final String NO_DATA = "No Data";
    static final String NOT_IN_REPOSITORY = "Not In Repository";

    public abstract String getReportNamePrefix();

    public void writeReport(final List<T> reportData, final Writer writer) throws IOException {
        // Null or empty data still yields a header-only report, and prepareData is not called.
        if (reportData == null || reportData.isEmpty()) {
            writeHeader(writer);
            return;
        }

        prepareData(reportData);

        writeHeader(writer);

        for (T dto : reportData) {
            writer.write(processObject(dto) + '\n');
        }
    }

    void writeHeader(final Writer writer) throws IOException {
        final List<String> headers = getHeader();
        final String header = StringUtils.join(wrapStrings(headers), ',');

        writer.write(header + '\n');
    }

    private String processObject(final T dto) {
        final StringBuilder bld = new StringBuilder(getInitialCapacity());

        // writeObject must append at least one cell, because the trailing-comma removal below
        // needs a non-empty builder.
        writeObject(bld, dto);

        // drop the trailing field separator
        bld.deleteCharAt(bld.length() - 1);

        return bld.toString();
    }

    public abstract List<String> getHeader();

    public void writeObject(StringBuilder sb, T dto) {
        // default - do nothing.
    }

    int getInitialCapacity() {
        return 256;
    }

    public void prepareData(List<T> data) {
        // default - do nothing.
    }

    /**
     * Example: He said "hi" becomes "He said ""hi""", and null becomes an empty quoted cell "",.
     */
    public void appendObject(StringBuilder bld, Object s) {
        bld.append('"');
        if (s != null) {
            // quotes inside a quoted CSV field are escaped by doubling them
            bld.append(String.valueOf(s).replace("\"", "\"\""));
        }
        bld.append('"').append(',');
    }

    List<String> wrapStrings(final List<String> strings) {
        return strings.stream().map(s -> '"' + s + '"').collect(Collectors.toList());
    }

    <J extends Comparable<? super J>> void appendSortedList(final StringBuilder bld, final List<J> list) {
        if (list == null || list.isEmpty()) {
            appendObject(bld, null);
        } else {
            // Sorts the caller's list in place, so it must be mutable and the caller sees the new
            // order; [b, a] is written as "a, b".
            Collections.sort(list);
            appendObject(bld, StringUtils.join(list, ", "));
        }
    }

    void appendEnumName(final StringBuilder bld, final String name) {
        // Keeps the first character and lowercases the rest, so CRITICAL becomes Critical; null
        // and one-character names pass through unchanged.
        if (name == null || name.length() < 2) {
            appendObject(bld, name);
        } else {
            appendObject(bld, name.charAt(0) + name.substring(1).toLowerCase());
        }
    }

    String extractAdvisoryName(final List<String> oses, final String titleFromDto, final String advisoryFromDto) {
        String advisory = advisoryFromDto;

        // Only the first OS whose lowercased name contains windows decides; if none does, or the
        // title is null or empty, advisoryFromDto is returned.
        if (oses != null && !oses.isEmpty()) {
            for (String os : oses) {
                if (os.toLowerCase().contains("windows")) {
                    // Windows patches carry their KB number in the title, e.g. "... (KB123456)"
                    if (titleFromDto != null && !titleFromDto.isEmpty()) {
                        final int start = titleFromDto.indexOf("(KB");

                        if (start > -1) {
                            // Takes from the K after the opening parenthesis up to the next
                            // closing one, e.g. "Update (KB123456) x" gives KB123456; a title
                            // without (KB is used whole.
                            advisory = titleFromDto.substring(start + 1, titleFromDto.indexOf(')', start + 3));
                        } else {
                            advisory = titleFromDto;
                        }
                    }

                    break;
                }
            }
        }

        return advisory;
    }
}

/*
 * Writes the remediation-plan patch actions as one six-cell row per endpoint and patch.
 * prepareData sorts the list in place by the records' natural ordering, which Collections.sort
 * requires the record type to define. The patch title is adjusted before it is written.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.RPActionMatrixReportDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RPActionMatrixReportUtil extends CustomReportUtil<RPActionMatrixReportDto> {

    @Override
    public String getReportNamePrefix() {
        return "Remediation_Plan_Patched_Actions_for_Endpoints";
    }

    public void prepareData(List<RPActionMatrixReportDto> objects) {
        Collections.sort(objects);
    }

    @Override
    public void writeObject(StringBuilder bld, RPActionMatrixReportDto obj) {
        appendObject(bld, obj.getEpName());
		String patchTitle = obj.getPatchTitle();
		String uid = obj.getUid();
		if (patchTitle != null && uid != null) {
			// Only an explicit FALSE counts as non-Windows, so a null flag is treated like Windows
			// and leaves the title unchanged.
			if (Boolean.FALSE.equals(obj.isWindows())) {
				// The uid is prefixed once, only if the title does not already contain it. For
				// example, uid "U7" with title "kernel update" becomes "U7 kernel update".
				if (!patchTitle.contains(uid)) {
					patchTitle = uid + " " + patchTitle;
				}
			}
		}
		appendObject(bld, patchTitle);
        appendObject(bld, obj.getPatchAction() == null ? "No Data" : obj.getPatchAction());
        appendObject(bld, obj.getStatus() == null ? "No Data" : obj.getStatus());
        appendObject(bld, convertDate(obj.getInstallDate()));
        appendObject(bld, convertDate(obj.getFailureDate()));
    }

    /**
     * Missing install or failure dates give an empty cell, unlike the "No Data" used for a missing
     * action or status.
     */
    private String convertDate(Date time) {
        return time == null ? "" : dateFormat.format(time);
    }

    public List<String> getHeader() {
        return Arrays.asList("Endpoint Name",
                "Patch Title",
                "Patch Action",
                "Status",
                "Install/Remove Date (GMT)",
                "Failure Date (GMT)"
        );
    }
}

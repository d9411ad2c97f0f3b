/*
 * Provides the Tenable.sc operations behind the outer service: it starts full scans, builds a
 * per-computer CSV vulnerability report, and maps between short report names and CSV files in the
 * temp folder. To build a report, generateReport checks the configured columns and loads the
 * computer. It takes the IP, DNS name and repository from the stored asset, or from the computer's
 * own fields, and asks the job to fetch API data into a directory. It then parses asset.json and
 * every *_plugins.json file found there, turns each plugin into one row whose cells follow the
 * column order, and has ReportUtil write the file. The fetched directory is deleted once
 * processing ends, whether it succeeds or fails.
 */
package com.branovia.management.tenable.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.tenable.entities.TenableScFullAssetResponseDto;
import com.branovia.management.tenable.entities.TenableScFullPluginResponseDto;
import com.branovia.management.tenable.entities.TenableScFullPluginsResponseDto;
import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.management.tenable.helpers.TenableScKnownOSFamily;
import com.branovia.management.tenable.report.TenableScCSVReport;
import com.branovia.management.tenable.report.TenableScCSVReportColumn;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.reports.ReportUtil;
import com.branovia.vmanage.server.service.TempFileCreatorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class TenableScOuterServiceImpl implements TenableScOuterService {

    /**
     * Spring injects a lazy proxy here, so the job bean is resolved on first use rather than when
     * this service is built; the inner service below is injected the same way.
     */
    @Autowired
    @Lazy
    private TenableScJob tenableScJob;

    @Autowired
    private PgComputerReadService computerService;

    @Autowired
    @Lazy
    private TenableScInnerService innerService;

    @Autowired
    private TenableScCSVReport tenableScCSVReport;

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    @Autowired
    private ReportUtil reportUtil;

    /**
     * Report file names are built with this prefix in generateReport, looked up with it in
     * getFullReportFileName and stripped by its length in getReportNameResult, so all three depend
     * on this one value.
     */
    private static final String TENABLE_SC_REPORT_PREFIX = "Tenable.sc_";

    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void requestFullScan() throws BranoviaException {
        tenableScJob.requestFullScan();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public File generateReport(final Long id) throws BranoviaException, IOException {
        // - Check that CSV Report Columns are defined
        final List<TenableScCSVReportColumn> columns = tenableScCSVReport.getColumns();
        // An empty column list is rejected before any database or API work, because every row and
        // header is built from these columns.
        if (columns.isEmpty()) {
            throw new BranoviaException("Report columns are not defined");
        }
        // - Retrieve the Computer
        final PgComputer comp = computerService.readById(id);
        // readById returns null for an unknown ID. This is turned into an BranoviaException rather
        // than failing later on comp.
        if (comp == null) {
            throw new BranoviaException("Cannot find computer with ID=" + id);
        }
        // - Retrieve (IP, DNS, and Repository)
        final TenableScAsset asset = innerService.findAssetByComputer(comp);
        // These are final and set exactly once in each branch below, so the compiler checks that
        // no path leaves one unset.
        final String dnsName;
        final String ip;
        final String repoId;
        // With no stored asset, the endpoint server's DNS name is preferred over the computer's
        // full domain name, the IP comes from the computer, and the repository stays null.
        if (asset == null) {
            final EndpointServer endpointServer = comp.getEndpointServer();
            if (endpointServer != null) {
                dnsName = endpointServer.getDnsName();
            } else {
                dnsName = comp.getFullDomainName();
            }
            ip = comp.getIpAddress();
            // If it's not in the DB, we don't know what repo to use
            repoId = null;
        } else {
            ip = asset.getIp();
            dnsName = asset.getDnsName();
            repoId = asset.getRepository();
        }
        // - Get Data from the API
        final File reportDirectory = tenableScJob.report(ip, dnsName, repoId);
        // A null result and a path that is not a directory are both rejected here, before the try
        // block, so the finally cleanup only ever runs on a real directory.
        if (reportDirectory == null || !reportDirectory.isDirectory()) {
            throw new BranoviaException("Cannot get report data from API");
        }
        try {
            // - Collect the asset file and the plugins files
            File assetFile = null;
            final List<File> pluginsFiles = new LinkedList<>();
            // Subdirectories are skipped. File.listFiles gives no guaranteed order, so the order
            // of plugin files, and therefore of report rows, is not fixed.
            for (File f : reportDirectory.listFiles()) {
                if (f.isFile()) {
                    final String fileName = f.getName();
                    if ("asset.json".equals(fileName)) {
                        assetFile = f;
                    } else if (fileName.endsWith("_plugins.json")) {
                        pluginsFiles.add(f);
                    }
                }
            }
            // Without the asset file no row can be built. A directory with no plugin files passes
            // this check and leaves the data list empty.
            if (assetFile == null) {
                throw new BranoviaException("Cannot get report data from API. Asset file does not exist");
            }
            // - Process data assets and plugins (vulnerabilities) into the CSV format
            // 1. Headers
            final List<String> headers = columns.stream()
                    .map(TenableScCSVReportColumn::getColumnName)
                    .collect(Collectors.toList());
            // 2. Content
            final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final TenableScFullAssetResponseDto assetDto = objectMapper.readValue(assetFile, TenableScFullAssetResponseDto.class);
            PgOs osByCPE = TenableScKnownOSFamily.getOSByCPE(assetDto.getOsCPE());
            // An unknown CPE gives null; a blank PgOs and the UNKNOWN name are substituted so the
            // label below can still be built.
            if (osByCPE == null) {
                osByCPE = new PgOs();
            }
            if (osByCPE.getName() == null) {
                osByCPE.setName(OsName.UNKNOWN);
            }
            // The OS column reports this label in the form "<os name>, arch=<architecture>",
            // written back into the asset DTO in place of the raw CPE value.
            assetDto.setOs(osByCPE.getName().getName() + ", arch=" + osByCPE.getArchitecture().name());
            final List<String[]> data = new LinkedList<>();
            for (File pluginsFile : pluginsFiles) {
                final TenableScFullPluginsResponseDto pluginsDto = objectMapper.readValue(pluginsFile, TenableScFullPluginsResponseDto.class);
                // Each plugins file adds its results in the order they appear, all paired with the
                // same asset data.
                final List<TenableScFullPluginResponseDto> plugins = pluginsDto.getAbstractResultsDto().getResults();
                data.addAll(extractData(assetDto, plugins, columns));
            }
            // 3. Final report
            return reportUtil.createStringArrReport(data, TENABLE_SC_REPORT_PREFIX + comp.getEndpointName(), headers);
        } finally {
            // 4. Cleanup
            FileUtils.deleteDirectory(reportDirectory);
        }
    }

    /**
     * Builds one row per plugin. The asset-level cells repeat on every row, so two plugins give
     * two rows with identical IP, DNS and severity counts.
     */
    private List<String[]> extractData(
            final TenableScFullAssetResponseDto asset,
            final List<TenableScFullPluginResponseDto> plugins,
            final List<TenableScCSVReportColumn> columns
    ) {
        final List<String[]> data = new ArrayList<>(plugins.size());
        plugins.forEach(p -> data.add(extractData(asset, p, columns)));
        return data;
    }

    /**
     * Cells are added in column order, so row positions line up with the headers built from the
     * same list. Each column constant needs a case in this switch, because one without a case adds
     * no cell and the row would then be shorter than the headers.
     */
    private String[] extractData(
            final TenableScFullAssetResponseDto asset,
            final TenableScFullPluginResponseDto plugin,
            final List<TenableScCSVReportColumn> columns
    ) {
        final List<String> data = new ArrayList<>(columns.size());
        for (TenableScCSVReportColumn column : columns) {
            switch (column) {
                case IP:
                    data.add(asset.getIp());
                    break;
                case NETBIOS_NAME:
                    data.add(asset.getNetbiosName());
                    break;
                case DNS_NAME:
                    data.add(asset.getDnsName());
                    break;
                case OS_CPE:
                    data.add(asset.getOs());
                    break;
                case SCORE:
                    data.add(asset.getScore());
                    break;
                case TOTAL:
                    data.add(asset.getTotal());
                    break;
                case SEVERITY_LOW:
                    data.add(asset.getSeverityLow());
                    break;
                case SEVERITY_MEDIUM:
                    data.add(asset.getSeverityMedium());
                    break;
                case SEVERITY_INFO:
                    data.add(asset.getSeverityInfo());
                    break;
                case SEVERITY_HIGH:
                    data.add(asset.getSeverityHigh());
                    break;
                case SEVERITY_CRITICAL:
                    data.add(asset.getSeverityCritical());
                    break;


                // Plugin-level cells follow from here; these differ from row to row.
                case PLUGIN_ID:
                    data.add(plugin.getPluginID());
                    break;
                case PLUGIN_NAME:
                    data.add(plugin.getPluginName());
                    break;
                case SEVERITY_NAME:
                    // Severity name and description both come from the plugin's nested severity
                    // object.
                    data.add(plugin.getSeverity().getName());
                    break;
                case SEVERITY_DESC:
                    data.add(plugin.getSeverity().getDescription());
                    break;
                case EXPLOIT_AVAIL:
                    data.add(plugin.getExploitAvailable());
                    break;
                case SYNOPSIS:
                    data.add(plugin.getSynopsis());
                    break;
                case DESC:
                    data.add(plugin.getDescription());
                    break;
                case SOLUTION:
                    data.add(plugin.getSolution());
                    break;
                case RISK_FACTOR:
                    data.add(plugin.getRiskFactor());
                    break;
                case VPR_SCORE:
                    data.add(plugin.getVprScore());
                    break;
                case BASE_SCORE:
                    data.add(plugin.getBaseScore());
                    break;
                case TEMP_SCORE:
                    data.add(plugin.getTemporalScore());
                    break;
                case CVSS_V3_BASE_SCORE:
                    data.add(plugin.getCvssV3BaseScore());
                    break;
                case CVSS_V3_TEMP_SCORE:
                    data.add(plugin.getCvssV3TemporalScore());
                    break;
                case CVE:
                    data.add(plugin.getCve());
                    break;
                case XREF:
                    data.add(plugin.getXref());
                    break;
                case PLIGIN_INFO:
                    data.add(plugin.getPluginInfo());
                    break;

            }
        }
        // Passing a zero-length array lets toArray allocate a String array of exactly the row's
        // size.
        return data.toArray(new String[0]);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public File getFullReportFileName(final String path) throws FileNotFoundException {
        // StringUtils.isEmpty treats both null and "" as empty.
        if (StringUtils.isEmpty(path)) {
            throw new FileNotFoundException("Report file cannot be found for empty path");
        }
        final String fileName = TENABLE_SC_REPORT_PREFIX + path + ".csv";
        // The lookup stays inside the temp folder: if path holds a directory part, getName differs
        // from the built name and the request is rejected. For example, path "../x" builds
        // "Tenable.sc_../x.csv", whose getName is "x.csv".
        if (!fileName.equals(new File(fileName).getName())) {
            throw new FileNotFoundException("Report file cannot be found for path " + path);
        }
        final File file = new File(tempFileCreatorService.getTempFolderPath(), fileName);
        // isFile is false both for a missing entry and for a directory, so both end up as
        // FileNotFoundException.
        if (!file.isFile()) {
            throw new FileNotFoundException("Report file cannot be found for path " + path);
        }
        return file;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public String getReportNameResult(final File file) {
        // Strip the report prefix and the ".csv" extension
        final String substring = file.getName().substring(TENABLE_SC_REPORT_PREFIX.length());
        return substring.substring(0, substring.length() - 4);
    }

    @Transactional
    @PermitAll
    public void clearInnerData() {
        // Unlike the other methods here, this runs in a read-write transaction, because it
        // delegates the clearing to the inner service.
        innerService.clearInnerData();
    }

}

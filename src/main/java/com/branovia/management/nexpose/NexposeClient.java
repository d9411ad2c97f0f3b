/*
 * Wraps the Nexpose REST API v3 for one host as a Spring component. setup must run first: it sets
 * the base URL and configures the shared injected HTTP client that all JSON calls go through.
 * setJetPatchSingleReportId then looks up a report by name and stores its id and format, which
 * validateReportId requires before most report operations. List reads go through
 * getAllPaginatedResourceAsList, which fetches page 0 and then the remaining pages, returning null
 * if any page fails. download builds its own Apache client from the configured credentials and
 * writes the report output to a temp file whose extension comes from the stored format.
 */
package com.branovia.management.nexpose;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.management.nexpose.dtos.Asset;
import com.branovia.management.nexpose.dtos.AssetsPageResponse;
import com.branovia.management.nexpose.dtos.NexposePageResponse;
import com.branovia.management.nexpose.dtos.NexposePageResponseImpl;
import com.branovia.management.nexpose.dtos.Reference;
import com.branovia.management.nexpose.dtos.ReferencesPageResponse;
import com.branovia.management.nexpose.dtos.ReportDto;
import com.branovia.management.nexpose.dtos.ReportInstance;
import com.branovia.management.nexpose.dtos.ReportsPageResponse;
import com.branovia.management.nexpose.dtos.VulnerabilitiesPageResponse;
import com.branovia.management.nexpose.dtos.Vulnerability;
import com.branovia.management.nexpose.services.NexposeClientReportHelper;
import com.branovia.management.nexpose.services.NexposeReportService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.ConnectionConfigurations;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;
import com.branovia.utils.httpclient.interceptors.PreemptiveBasicAuthenticationInterceptor;
import com.branovia.utils.httpclient.security.SecuredConnectionSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class NexposeClient {

    private static final Logger logger = LoggerFactory.getLogger(NexposeClient.class);

    /**
     * Base API URL ending in "/api/3"; null until setup runs, so every request built before then
     * starts with "null".
     */
    private String url;
    /**
     * Set together with reportFormat by setJetPatchSingleReportId, and cleared together when the
     * lookup fails.
     */
    private Integer reportId;
    private String reportFormat;
    /**
     * Kept after setup because download builds a separate client and must apply the same
     * certificate policy.
     */
    private boolean trustAllCertificates;

    @Autowired
    BranoviaHttpClient httpClient;

    @Autowired
    BranoviaProperties properties;

    @Autowired
    @Lazy
    NexposeClientReportHelper nexposeClientReportHelper;

    @Autowired
    NexposeReportService nexposeReportService;
    
    @Autowired
    ObjectMapper jsonParser;

    private static final String BASE_ASSETS_URL = "/assets";
    private static final String BASE_REFERENCES_URL = "/vulnerability_references";
    /**
     * Takes the vulnerability id as a string, while the asset and report templates below take
     * numbers through %d.
     */
    private static final String VULNERABILITY_REFERENCES_TEMPLATE_URL = "/vulnerabilities/%s/references";
    private static final String ASSET_VULNERABILITIES_TEMPLATE_URL = "/assets/%d/vulnerabilities";
    private static final String REPORT_TEMPLATE_URL = "/reports/%d";
    /**
     * The first placeholder is the report id and the second is the report instance (history) id.
     */
    private static final String REPORT_INSTANCE_TEMPLATE_URL = "/reports/%d/history/%d";
    private static final String BASE_REPORTS_URL = "/reports";
    /**
     * Used as the temp-file prefix; Files.createTempFile adds a random part before the suffix,
     * giving for example "nexpose-report-7-42<random>.csv".
     */
    private static final String REPORT_FILE_NAME_TEMPLATE = "nexpose-report-%d-%d";


    public void setup(String hostUrl, String username, String password, boolean trustAllCertificates) {
        hostUrl = StringUtils.strip(hostUrl, "/");
        logger.info("Initializing Nexpose client on host " + hostUrl + " as user " + username);
        this.url = hostUrl + "/api/3";
        this.trustAllCertificates = trustAllCertificates;

        // Preemptive basic sends the credentials on the first request instead of waiting for a 401
        // challenge.
        HttpClientAuthentication authentication = new HttpClientAuthentication(username, password)
                .setScheme(AuthenticationScheme.PREEMPTIVE_BASIC)
                .setSecuredConnection(true)
                .setTrustAllCertificates(trustAllCertificates);

        ConnectionConfigurations connectionConfigurations = new ConnectionConfigurations();
        connectionConfigurations
                .setConnectionTimeoutMs(properties.getNexposeConnectionTimeoutMs())
                .setSocketTimeoutMs(properties.getNexposeSocketTimeoutMs())
                .setMaxConnPerRoute(properties.getNexposeConnectionNumPerRoute())
                .setMaxConnTotal(properties.getNexposeConnectionNumTotal());

        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put(HttpHeaders.CONTENT_TYPE,"application/json");
        requestHeaders.put(HttpHeaders.ACCEPT,"application/json");

        // Reconfigures the shared injected client; the later get, put and post calls depend on
        // these headers and credentials.
        httpClient.setup(new HttpClientConfigurations()
                .setAuthentication(authentication)
                .setRequestHeaders(requestHeaders)
                .setConnectionConfigurations(connectionConfigurations));
    }

    /**
     * From the report name, get the report ID. Saves it for later use in a single reportId
     * @param nexposeReportName
     */
    public boolean setJetPatchSingleReportId(String nexposeReportName) {
        // The API is searched by fetching every report page and matching names locally.
        ReportDto reportDto = getReportIdByName(nexposeReportName);
        if(reportDto != null) {
            reportId = reportDto.getId();
            reportFormat = reportDto.getFormat();
            logger.info("Nexpose: report ID = {}, format = {}", reportId, reportFormat);
        } else {
            // Clearing both fields means a failed lookup makes later report operations fail in
            // validateReportId instead of reusing an earlier report.
            reportId = null;
            reportFormat = null;
        }
        // True only when a report was found and its id is non-null.
        return reportId != null;
    }

    private ReportDto getReportIdByName(String nexposeReportName) {
        // Null means a page request failed, and it is passed on as "not found".
        List<ReportDto> reports = getAllReports();
        if (reports == null)
            return null;

        Optional<ReportDto> reportDto = reports.stream()
                .filter(report -> report.getName().equals(nexposeReportName)).findFirst();

        if (reportDto.isPresent()) {
            return reportDto.get();
        } else {
            logger.info("Nexpose: there is no '{}' in defined reports '{}'",
                    nexposeReportName,
                    reports.stream().map(ReportDto::getName).collect(Collectors.joining(",")));
            return null;
        }
    }

    private String resolveReferenceUrl(String vulnerabilityId){
        String url = this.url + BASE_REFERENCES_URL;

        // A non-null id selects the per-vulnerability endpoint, for example
        // "/vulnerabilities/abc/references"; null keeps the global references endpoint.
        if(vulnerabilityId != null) {
            url = this.url + String.format(VULNERABILITY_REFERENCES_TEMPLATE_URL, vulnerabilityId);
        }

        return url;
    }

    /**
     * Get all reports from /reports API endpoint (by handling multiple pagination pages)
     * @return List of ReportDto
     */
    public List<ReportDto> getAllReports(){
        return this.getAllPaginatedResourceAsList(url + BASE_REPORTS_URL, ReportsPageResponse.class, "get all reports");
    }

    public List<Asset> getAllAssets(){
        return getAllPaginatedResourceAsList(url + BASE_ASSETS_URL, AssetsPageResponse.class, "get all assets");
    }

    /**
     * Get all references for the given vulnerabilityId
     * @return List of Reference
     */
    public List<Reference> getAllReferencesByVulnerabilityId(String vulnerabilityId){
        // An empty id is rejected as well as null, so the per-vulnerability URL is always used
        // from here.
        if(vulnerabilityId == null || vulnerabilityId.isEmpty()){
            throw new IllegalArgumentException("Nexpose: Vulnerability ID cannot be null when trying to get references by vulnerability");
        }

        String url = resolveReferenceUrl(vulnerabilityId);
        return getAllPaginatedResourceAsList(url, ReferencesPageResponse.class, "get all references by vulnerability ID");
    }

    @Measure(description = "REST: get vulnerabilities by reference id")
    public List<Vulnerability> getAllVulnerabilitiesByAssetId(Long assetId){
        if(assetId == null){
            throw new IllegalArgumentException("Nexpose: Asset ID cannot be null when trying to get vulnerabilities by asset");
        }

        // For example, assetId 15 gives url + "/assets/15/vulnerabilities".
        String url = this.url + String.format(ASSET_VULNERABILITIES_TEMPLATE_URL, assetId);
        return getAllPaginatedResourceAsList(url, VulnerabilitiesPageResponse.class, "get all vulnerabilities by asset ID");
    }

    /**
     * Needs no stored report, because the id comes from the argument; returns null on a non-2xx
     * status.
     */
    public ReportDto getReportById(int id){
        BranoviaHttpResponse<String> retrievedResponse;
        try {
            retrievedResponse = httpClient.get(url + String.format(REPORT_TEMPLATE_URL, id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return readValueIfSuccessful(retrievedResponse, ReportDto.class, "get report by ID");
    }

    public BranoviaHttpResponse<String> updateReport(int reportId, ReportDto reportDto){
        // Only checks that a report was stored; the URL uses the reportId parameter, which shadows
        // the field.
        validateReportId();

        try {
            // Returns the raw response without checking its status, so the caller must inspect it.
            return httpClient.put(url + String.format(REPORT_TEMPLATE_URL, reportId),
                    jsonParser.writeValueAsString(reportDto));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ReportInstance getReportInstanceById(int reportInstanceId){
        validateReportId();

        BranoviaHttpResponse<String> retrievedResponse;
        try {
            // Uses the stored reportId field together with the given instance id.
            retrievedResponse = httpClient.get(url + String.format(REPORT_INSTANCE_TEMPLATE_URL, reportId, reportInstanceId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return readValueIfSuccessful(retrievedResponse, ReportInstance.class, "get report instance by ID");
    }

    public Integer generateReport() {
        validateReportId();

        try {
            // For example, reportId 7 gives url + "/reports/7/generate", posted with an empty
            // body.
            String endpointUrl = url + String.format(REPORT_TEMPLATE_URL, reportId) + "/generate";
            BranoviaHttpResponse<String> response = httpClient.post(endpointUrl, "");
            // Requires exactly 200, which is stricter than the 2xx range used by
            // readValueIfSuccessful.
            if(response.getStatusCode() != HttpStatus.SC_OK) {
                throw new IllegalStateException("Nexpose: Could not generate report for reportId: " + reportId);
            }
            // Jackson reads JSON integers in int range as Integer, so the cast yields the new
            // instance id; a missing "id" key yields null.
            HashMap resMap = jsonParser.readValue(response.getBody(), HashMap.class);
            return (Integer) resMap.get("id");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Measure(description = "REST: getPaginatedResource")
    private <T> T getPaginatedResource(String url, int page, int size, Class<T> clazz, String toLog){
        BranoviaHttpResponse<String> retrievedResponse;
        try {
            retrievedResponse = httpClient.get(getPaginatedUrl(url, page, size));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return readValueIfSuccessful(retrievedResponse, clazz, toLog);
    }

    /**
     * The element type T is not checked against clazz, so the caller's target type must match the
     * page class's resources.
     */
    public <T> List<T> getAllPaginatedResourceAsList(String url, Class<? extends NexposePageResponseImpl> clazz, String toLog){
        final int PAGE_SIZE = properties.getNexposePageSize();

        // Page 0 is fetched first because its page metadata gives the total page count that drives
        // the loop.
        NexposePageResponse pageResponse = getPaginatedResource(url, 0, PAGE_SIZE, clazz, toLog);
        if(pageResponse == null){
            logger.warn("Nexpose client: Could not get paginated response for " + url);
            return null;
        }

        List<T> allResources = new ArrayList<>(pageResponse.getResources());

        // With totalPages 3 this fetches pages 1 and 2; with 0 or 1 total pages the loop does not
        // run.
        for (int i=1; i<pageResponse.getPage().getTotalPages(); i++){
            NexposePageResponse tmpResponse = getPaginatedResource(url, i, PAGE_SIZE, clazz, toLog);
            if(tmpResponse == null){
                logger.warn("Nexpose client: Could not get paginated response for " + url);
                // One failed page discards everything gathered so far, so callers see either the
                // full list or null.
                return null;
            }
            // An empty page ends the loop early and keeps the resources collected so far.
            if(tmpResponse.getResources().isEmpty()){
                break;
            }
            allResources.addAll(tmpResponse.getResources());
        }

        return allResources;
    }

    private String getPaginatedUrl(String url, int page, int size){
        // Assumes url has no query string yet; page 2 with size 500 appends "?page=2&size=500".
        return url + String.format("?page=%d&size=%d", page, size);
    }

    private <T> T readValueIfSuccessful(BranoviaHttpResponse<String> responseToRead, Class<T> clazz, String toLog){
        T result = null;
        if (isSuccessfulStatusCode(responseToRead.getStatusCode())) {
            try {
                result = jsonParser.readValue(responseToRead.getBody(), clazz);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            // The result stays null, so callers treat a logged non-2xx status as "no data".
            logger.warn("Nexpose client: Cannot " + toLog + ", response code is " + responseToRead.getStatusCode());
        }

        return result;
    }

    private boolean isSuccessfulStatusCode(int code){
        // Accepts 200 through 299 inclusive, since SC_MULTIPLE_CHOICES is 300.
        return code < HttpStatus.SC_MULTIPLE_CHOICES && code >= HttpStatus.SC_OK;
    }

    public Path download(int reportInstanceId) throws IOException {
        validateReportId();
        try {
            // Credentials come from properties rather than the setup arguments, and a new client
            // is built and closed on each call.
            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(createCredentialsProvider(properties.getNexposeUsername(), properties.getNexposePassword()))
                    .addInterceptorLast(new PreemptiveBasicAuthenticationInterceptor(properties.getNexposeUsername(), properties.getNexposePassword(), false));
            // Applies the same certificate policy that setup gave the shared client.
            if (trustAllCertificates) {
                clientBuilder.setSSLSocketFactory(SecuredConnectionSocketFactory.getInstance().createSelfSignedSocketFactory());
            }
            try (CloseableHttpClient client = clientBuilder.build()) {

                // For example, report 7 and instance 42 give url + "/reports/7/history/42/output".
                HttpGet request = new HttpGet(url + String.format(REPORT_INSTANCE_TEMPLATE_URL, reportId, reportInstanceId) + "/output");

                try (CloseableHttpResponse response = client.execute(request)) {
                    int responseCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 fails before a file is created.
                    if(responseCode != HttpStatus.SC_OK){
                        throw new IOException("Nexpose client: Could not download requested report, responded with " + responseCode);
                    }

                    HttpEntity entity = response.getEntity();

                    // The target file is created empty first, and the response stream is then
                    // copied into it.
                    Path filePath = createFilePath(reportInstanceId);
                    try (InputStream inputStream = entity.getContent(); OutputStream outputStream = new FileOutputStream(filePath.toString())) {
                        IOUtils.copy(inputStream, outputStream);
                    }

                    logger.info("Nexpose client: Downloading report to " + filePath + " completed");

                    return filePath;
                }
            }
        } catch (UnsupportedOperationException | IOException e) {
            logger.error(e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    private CredentialsProvider createCredentialsProvider(String userName, String password){
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(userName, password)
        );

        return credentialsProvider;
    }

    private Path createFilePath(int reportInstanceId) throws IOException {
        validateReportId();

        // Creates the reports directory, including parents, when it does not exist yet.
        File reportsPath = new File(properties.getNexposeReportsPath());
        if (!reportsPath.exists()) {
            reportsPath.mkdirs();
        }

        String fileName = String.format(REPORT_FILE_NAME_TEMPLATE, reportId, reportInstanceId);
        // Depends on reportFormat from the stored report, so an unsupported format stops the
        // download here.
        String fileExtension = fileFormatToExtension();

        return Files.createTempFile(reportsPath.toPath(), fileName, fileExtension);
    }

    private String fileFormatToExtension(){
        String fileExtension;
        // Substring checks run in this order and the first match wins, so a format such as
        // "csv-export" maps to ".csv".
        if(reportFormat.contains("csv")){
            fileExtension = ".csv";
        } else if(reportFormat.contains("xml")){
            fileExtension = ".xml";
        } else if(reportFormat.contains("html")){
            fileExtension = ".html";
        } else if (reportFormat.contains("pdf")) {
            fileExtension = ".pdf";
        } else {
            throw new IllegalStateException("Report format '" + reportFormat + "' is not supported");
        }

        return fileExtension;
    }

    public void updateReportAssetScope(List<Long> ids) {
        validateReportId();
        // Passes the stored report id, not a caller-supplied one, to the helper.
        nexposeClientReportHelper.updateReportAssetScope(reportId, ids);
    }

    private void validateReportId(){
        // Guards every operation that builds a URL from the stored report or needs its format.
        if(reportId == null){
            throw new IllegalStateException("Nexpose: Report ID could not be null");
        }
    }
}

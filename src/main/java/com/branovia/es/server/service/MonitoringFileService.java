/*
 * Downloads four PDF monitoring reports from a given host and writes each into a folder.
 * createMonitoringLogsInFolder walks the fixed map of URL paths to file names and calls
 * getMonitoringLog for each. That method sends the current HTTP session id as a JSESSIONID cookie,
 * streams the response body into the target file and releases its own client. A failure inside the
 * download is logged, and the next report is still fetched.
 */
package com.branovia.es.server.service;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;

@Service
public class MonitoringFileService {

  private static final Logger logger = LoggerFactory.getLogger(MonitoringFileService.class);

  private static final String CORE_MONITORING_URL = "/vmanage-server/monitoring?format=pdf&period=semaine";
  private static final String HEAP_HISTOGRAM_MONITORING_URL =
    "/vmanage-server/monitoring?format=pdf&period=semaine&part=heaphisto";
  private static final String PROCESSES_MONITORING_URL =
    "/vmanage-server/monitoring?format=pdf&period=semaine&part=processes";
  private static final String DATABASE_MONITORING_URL =
    "/vmanage-server/monitoring?format=pdf&period=semaine&part=database&request=5";
  /**
   * Guava's ImmutableMap keeps insertion order, so files are fetched core, heap histogram,
   * processes, then database.
   */
  private static final Map<String, String> monitoringUrlsToFileNames = ImmutableMap.of
    (CORE_MONITORING_URL, "monitoring.pdf",
      HEAP_HISTOGRAM_MONITORING_URL, "heap-histogram-monitoring.pdf",
      PROCESSES_MONITORING_URL, "process-monitoring.pdf",
      DATABASE_MONITORING_URL, "database-monitoring.pdf");

  public void createMonitoringLogsInFolder(String hostUrl, File parentFolder) {
    try {
      monitoringUrlsToFileNames.forEach((url, fileName) -> {
        getMonitoringLog(hostUrl + url, getMonitoringFilePath(parentFolder, fileName));
      });
    } catch (Exception e) {
      logger.warn("Error during fetching monitoring files at {}", LocalDateTime.now(), e);
    }
  }

  private File getMonitoringLog(String fileUrl, Path monitoringFilePath) {
    // Must run on a thread bound to an HTTP request: currentRequestAttributes throws
    // IllegalStateException otherwise, and that happens outside the try below.
    String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
    RequestCallback requestCallback = request -> {
      logger.debug("Creating request for monitoring logs");
      HttpHeaders httpHeaders = request.getHeaders();
      httpHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
      httpHeaders.set(
        HttpHeaders.COOKIE, "JSESSIONID" + "=" + sessionId);
    };
    ResponseExtractor<Void> responseExtractor = response -> {
      logger.debug("Copying fetched monitoring file to target file");
      // Files.copy refuses an existing target, so a file left in the folder makes this report fail
      // and be logged below.
      Files.copy(response.getBody(), monitoringFilePath);
      return null;
    };
    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = getClientHttpRequestFactory();
    try {
      // A new RestTemplate and request factory are built for every file and released after it.
      RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
      restTemplate.execute(fileUrl, HttpMethod.GET, requestCallback, responseExtractor);
    } catch (Exception e) {
      logger.warn("Monitoring file {} was not created", monitoringFilePath.toString(), e);
      // Null signals failure; the caller ignores the returned File either way.
      return null;
    } finally {
      try {
        // Releases the factory's HTTP client whether or not the download succeeded.
        clientHttpRequestFactory.destroy();
      } catch (Exception e) {
        logger.debug("Could not release HTTP client for {}", monitoringFilePath.toString(), e);
      }
    }
    return monitoringFilePath.toFile();
  }

  private Path getMonitoringFilePath(File parentFolder, String fileName) {
    // Example: folder /tmp/report and monitoring.pdf give /tmp/report/monitoring.pdf.
    return Paths.get(parentFolder.getPath() + "/" + fileName);
  }

  private HttpComponentsClientHttpRequestFactory getClientHttpRequestFactory() {
    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory
      = new HttpComponentsClientHttpRequestFactory();
    // Connect timeout is 10000 ms (10 s) and read timeout 300000 ms (5 minutes), applied to each
    // download.
    int timeout = 10000;
    clientHttpRequestFactory.setConnectTimeout(timeout);
    int readTimeout = 300000;
    clientHttpRequestFactory.setReadTimeout(readTimeout);
    return clientHttpRequestFactory;
  }
}

/*
 * Builds CSV report files in the temp folder and sends them to an HTTP client, either as plain CSV
 * or wrapped in a zip. Every report starts with a line naming the logged-in user, followed by
 * either administrator status or the user's sorted scope names. Reports are produced in one of two
 * ways. The generic createCSV path writes annotated beans through opencsv with a positional
 * mapping strategy that takes its header names from the bind annotations. The other create*Report
 * methods hand the rows to a report-specific CustomReportUtil writer. The four services are
 * injected through setters before any method runs.
 */
package com.branovia.reports;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.model.AppUser;
import com.branovia.reports.custom.ComputerComplianceByOsReportUtil;
import com.branovia.reports.custom.ComputerComplianceReportUtil;
import com.branovia.reports.custom.ComputerMissingUpdatesReportUtil;
import com.branovia.reports.custom.CustomReportUtil;
import com.branovia.reports.custom.CustomStringArrReportUtil;
import com.branovia.reports.custom.EPReadinessReportUtil;
import com.branovia.reports.custom.PatchesCatalogComplianceReportUtil;
import com.branovia.reports.custom.PatchesCatalogReportUtil;
import com.branovia.reports.custom.PredictivePatchingByGroupReportUtil;
import com.branovia.reports.custom.PredictivePatchingByOSReportUtil;
import com.branovia.reports.custom.PredictivePatchingExemptionsReportUtil;
import com.branovia.reports.custom.PredictivePatchingGeneralReportUtil;
import com.branovia.reports.custom.RPActionMatrixReportUtil;
import com.branovia.reports.custom.RemediationPlanReportUtil;
import com.branovia.reports.custom.RemediationPlanSlaReportUtil;
import com.branovia.reports.custom.SmartGroupReportUtil;
import com.branovia.reports.dto.ComputerComplianceReportByOsDto;
import com.branovia.reports.dto.ComputerComplianceReportDto;
import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;
import com.branovia.reports.dto.EPReadinessReportDto;
import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;
import com.branovia.reports.dto.PatchesCatalogReportDto;
import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;
import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;
import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;
import com.branovia.reports.dto.RPActionMatrixReportDto;
import com.branovia.reports.dto.RemediationPlanReportDto;
import com.branovia.reports.dto.RemediationPlanSlaReportDto;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.branovia.vmanage.server.service.FilesArchiveService;
import com.branovia.vmanage.server.service.TempFileCreatorService;
import com.opencsv.bean.BeanField;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvCustomBindByName;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvRequiredFieldEmptyException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Each setter returns this so injection calls can be chained; report creation needs the temp
 * folder, authorization and scope services, while sendReportZip needs the archive service.
 */
@Component
public class ReportUtilImpl implements ReportUtil {

	/**
	 * Supplies the folder in which every report file is placed.
	 */
	private TempFileCreatorService tempFileCreatorService;
	/**
	 * Used only by sendReportZip to build the zip.
	 */
	private FilesArchiveService archiveService;
	/**
	 * Consulted only for non-admin users, to list their scope names in the report header.
	 */
	private ScopeService scopeService;
	/**
	 * Supplies the logged-in user whose name heads every report.
	 */
	private AuthorizationService authorizationService;


	@Autowired
	public ReportUtilImpl setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
		return this;
	}


	@Autowired
	public ReportUtilImpl setScopeService(ScopeService scopeService) {
		this.scopeService = scopeService;
		return this;
	}

	@Autowired
	public ReportUtilImpl setArchiveService(FilesArchiveService archiveService) {
		this.archiveService = archiveService;
		return this;
	}

	@Autowired
	public ReportUtilImpl setTempFileCreatorService(TempFileCreatorService tempFileCreatorService) {
		this.tempFileCreatorService = tempFileCreatorService;
		return this;
	}


	/**
	 * Columns are bound by position through the superclass, but the header text for each position
	 * comes from the column attribute of the field's CsvBindByName or CsvCustomBindByName
	 * annotation, so positional beans still get named headers.
	 */
	private static class ColumnAndNameMappingStrategy<T> extends ColumnPositionMappingStrategy<T> {

		/**
		 * When true, fields marked CsvSkipReportColumn leave their header slot null; createCSV
		 * sets it directly after construction.
		 */
		private boolean useSkipColumns;

		@Override
		public String[] generateHeader(T bean) throws CsvRequiredFieldEmptyException {
			// The superclass result is discarded; the array returned is the one built below.
			super.generateHeader(bean);
			 
			// Counts fields across the whole class hierarchy that carry CsvBindByName or
			// CsvCustomBindByName, skipped ones included, since the header is indexed by position.
			int numColumns = (int) Arrays.stream(FieldUtils.getAllFields(bean.getClass())).filter(this::isCsvBindField).count();
			String[] header = new String[numColumns];
 
			// findField looks up the field bound to each index, and positions with no annotated
			// field, or a skipped one, stay null; e.g. three annotated fields with the middle one
			// skipped give {"A", null, "C"}.
			for (int i = 0; i <= numColumns; i++) {
				BeanField<T, Integer> beanField = findField(i);
				if (beanField!=null && isFieldAnnotated(beanField.getField())) {
					String columnHeaderName = extractHeaderName(beanField);
					header[i] = columnHeaderName;
				}
			}
			return header;
		}

		/**
		 * A field qualifies when it carries either bind annotation and, only when skipping is on,
		 * lacks CsvSkipReportColumn.
		 */
		private boolean isFieldAnnotated(Field f) {
			return isCsvBindField(f)  && (!useSkipColumns || !f.isAnnotationPresent(CsvSkipReportColumn.class));
		}

		private boolean isCsvBindField(Field f) {
			return f.isAnnotationPresent(CsvBindByName.class) || f.isAnnotationPresent(CsvCustomBindByName.class);
		}

		/**
		 * CsvBindByName is checked before CsvCustomBindByName, and only annotations declared on
		 * the field itself are read; an empty string is returned when the bean field, its Field,
		 * or both annotations are absent.
		 */
		private String extractHeaderName(final BeanField<T, Integer> beanField) {
			if (beanField == null || beanField.getField() == null) {
				return "";
			}

			Field field = beanField.getField();

			if (field.getDeclaredAnnotationsByType(CsvBindByName.class).length != 0) {
				CsvBindByName bindByNameAnnotation = field.getDeclaredAnnotationsByType(CsvBindByName.class)[0];
			 	return bindByNameAnnotation.column();
			 

			} else if (field.getDeclaredAnnotationsByType(CsvCustomBindByName.class).length != 0) {
				 CsvCustomBindByName bindByNameAnnotation = field.getDeclaredAnnotationsByType(CsvCustomBindByName.class)[0];
				return bindByNameAnnotation.column();
			} else {
				return "";
			}

		}
	}

	/**
	 * Delegates with skipping off, so every annotated field gets a header.
	 */
	@Override
	public <T> File createCSV(List<T> objects, String reportNamePrefix, Class<T> clazz) throws IOException, CsvException {
		return createCSV(objects, reportNamePrefix, clazz, false);
	}

	/**
	 * The beans are written to a ".tmp" sibling first, then the user info and the temp contents
	 * are copied into the final file; a null list is treated as empty, so the file still holds the
	 * user info and header.
	 */
	public <T> File createCSV(List<T> objects, String reportNamePrefix, Class<T> clazz, final boolean useSkipColumns) throws IOException, CsvException {
		if (objects == null) {
			objects = Collections.emptyList();
		}

		File reportFile = createReportFile(reportNamePrefix);
		File tmpReportFile = new File(reportFile.getAbsolutePath() + ".tmp");
		// Registered for deletion at JVM exit so it does not linger if an exception skips the
		// explicit delete below.
		tmpReportFile.deleteOnExit();
		ColumnAndNameMappingStrategy<T> mappingStrategy = new ColumnAndNameMappingStrategy<T>();
		mappingStrategy.useSkipColumns = useSkipColumns;
		mappingStrategy.setType(clazz);
		Writer writer = new FileWriter(tmpReportFile);
		try {
			StatefulBeanToCsv<T> sbc = new StatefulBeanToCsvBuilder<T>(writer)
					.withSeparator(',')
					.withMappingStrategy( mappingStrategy)
					.build();

			sbc.write(objects);
		} finally {
			// Closing flushes the CSV to disk before the temp file is read back below.
			writer.close();
		}

		// the final report is the user info header followed by the CSV content
		try (
				ByteArrayInputStream bais = new ByteArrayInputStream(getUserInfo().getBytes(StandardCharsets.UTF_8));
				FileInputStream fis = new FileInputStream(tmpReportFile);
				SequenceInputStream sis = new SequenceInputStream(bais, fis)
		) {
			// Report names carry a unique suffix, so reports with the same prefix never share a
			// file.
			Files.copy(sis, reportFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		FileUtils.deleteQuietly(tmpReportFile);

		return reportFile;
	}


	/**
	 * For an admin this gives "Generated by the user <name> with administrator privileges". For
	 * other users the scope names are sorted and joined with "; ", so scopes B and A yield
	 * "...Smart Groups: A; B". A user with no scopes gets nothing after the colon. The text always
	 * ends with a blank line.
	 */
	private String getUserInfo() {
		AppUser appUser = authorizationService.readLoggedInUser();

		StringBuilder bld = new StringBuilder(256);
		bld.append("Generated by the user ").append(appUser.getUsername());
		if (!appUser.isAdmin()) {
			Collection<Scope> scopes = scopeService.read(appUser);
			bld.append(" with scope by the following Smart Groups: ").append(scopes.stream().map(Scope::getName).sorted().collect(Collectors.joining("; ")));
		} else {
			bld.append(" with administrator privileges");
		}

		return bld.append("\n").append("\n").toString();
	}

	/**
	 * Only a path is built here and nothing is created on disk; the path is marked delete-on-exit,
	 * so report files do not outlive the JVM.
	 */
	private File createReportFile(String reportNamePrefix) {
		File tempFolderPath = tempFileCreatorService.getTempFolderPath();
		// The name looks like "prefix-yyyy-MM-dd_HH-mm-<unique id>.csv", so each report gets its own file.
		String reportFileName = reportNamePrefix + "-" + FastDateFormat.getInstance("yyyy-MM-dd_HH-mm").format(new Date()) + "-" + UUID.randomUUID() + ".csv";
		File file = new File(tempFolderPath, reportFileName);
		file.deleteOnExit();
		return file;
	}

	/**
	 * Each of these create*Report methods passes its rows to a dedicated CustomReportUtil through
	 * createReportFile(util, objects).
	 */
	@Override
	public File createComputerComplianceReport(List<ComputerComplianceReportDto> objects) throws IOException {
		return createReportFile(new ComputerComplianceReportUtil(), objects);
	}

	@Override
	public File createComputerComplianceReportByOs(List<ComputerComplianceReportByOsDto> objects) throws IOException {
		return createReportFile(new ComputerComplianceByOsReportUtil(), objects);
	}

	@Override
	public File createRemediationPlansReport(List<RemediationPlanReportDto> objects) throws IOException {
		return createReportFile(new RemediationPlanReportUtil(), objects);
	}

	@Override
	public File createComputerMissingUpdatesReport(List<ComputerMissingUpdatesReportDto> objects, boolean forMissingSecurityPatches) throws IOException {
 		// The flag is handed to the util's constructor, which decides how it shapes the report.
 		return createReportFile(new ComputerMissingUpdatesReportUtil(forMissingSecurityPatches), objects);
	}

	@Override
	public File createPatchesCatalogReport(List<PatchesCatalogReportDto> objects) throws IOException {
		return createReportFile(new PatchesCatalogReportUtil(), objects);
	}

	@Override
	public File createPatchesCatalogComplianceReport(List<PatchesCatalogComplianceReportDto> objects) throws IOException {
		return createReportFile(new PatchesCatalogComplianceReportUtil(), objects);
	}

	@Override
	public File createRPActionMatrixReport(List<RPActionMatrixReportDto> objects, long rpId) throws IOException {
		return createReportFile(new RPActionMatrixReportUtil(),objects);
	}

	@Override
	public File createPredictivePatchingGeneralReport(List<PredictivePatchingGeneralReportDto> objects) throws IOException {
		return createReportFile(new PredictivePatchingGeneralReportUtil(),objects);
	}

	@Override
	public File createEPReadinessReport(List<EPReadinessReportDto> objects) throws IOException {
		return createReportFile(new EPReadinessReportUtil(),objects);
	}

	public File createPredictivePatchingByOSReport(List<PredictivePatchingAggregatedReportDto> objects, String sort) throws IOException {
		return createReportFile(new PredictivePatchingByOSReportUtil(sort),objects);
	}

	public File createPredictivePatchingByGroupReport(List<PredictivePatchingAggregatedReportDto> objects, String sort) throws IOException {
		return createReportFile(new PredictivePatchingByGroupReportUtil(sort),objects);
	}

	public File createPredictivePatchingExemptionsReport(List<PredictivePatchingExemptionsReportDto> objects, String sort) throws IOException {
		return createReportFile(new PredictivePatchingExemptionsReportUtil(sort),objects);
	}

	@Override
	public File createRPSlaReport(List<RemediationPlanSlaReportDto> objects) throws IOException {
		return createReportFile(new RemediationPlanSlaReportUtil(), objects);
	}

	@Override
	public File createSmartGroupsReport(List<SmartGroupReportDto> objects) throws IOException {
		return createReportFile(new SmartGroupReportUtil(), objects);
	}

	/**
	 * Unlike createCSV, the user info is written straight into the final file, with no temp file.
	 * It is wrapped in double quotes that enclose its trailing newlines, so a CSV reader sees it
	 * as one quoted field. A blank line follows, and then the util writes the body. The util also
	 * supplies the file name prefix.
	 */
	public <T> File createReportFile(CustomReportUtil<T> util, List<T> objects) throws IOException{
 		File reportFile = createReportFile(util.getReportNamePrefix());
		Writer writer = new FileWriter(reportFile);
		try {
			writer.write("\""+ getUserInfo() + "\"\n\n");
	 		util.writeReport(objects, writer);
		} finally {
			writer.close();
		}
		return reportFile;
 	}

	/**
	 * Wraps the single report in a zip and sends the whole zip in one write. The download name is
	 * the report name with its last extension replaced, so "r-...-id.csv" becomes "r-...-id.zip".
	 * A name with no dot simply gets ".zip" appended.
	 */
	@Override
	public void sendReportZip(File reportFile, HttpServletResponse resp) throws IOException {
		List<File> filesToArchive = Collections.singletonList(reportFile);

		File zip = archiveService.archiveFiles(filesToArchive, true, filesToArchive, null);
 
		resp.setContentType("application/x-download");
		String name = reportFile.getName();
		int ind = name.lastIndexOf('.');
		if (ind > -1) {
			name = name.substring(0,ind);
		}
		resp.setHeader("Content-Disposition","attachment; filename=" + name + ".zip");
		OutputStream out = resp.getOutputStream();
 		// The whole zip is read into memory before it is written to the response.
 		out.write(Files.readAllBytes(zip.toPath()));
		out.flush();

 	}

	/**
	 * The report file is deleted in the finally block even if writing fails, so a given file can
	 * be sent only once.
	 */
	@Override
	public void sendReport(File reportFile, HttpServletResponse resp) throws IOException {
		try {
			resp.setContentType("text/csv");
			resp.setHeader("Content-Disposition", "attachment; filename=" + reportFile.getName());
			OutputStream out = resp.getOutputStream();
			out.write(Files.readAllBytes(reportFile.toPath()));
			out.flush();
		} finally {
			FileUtils.deleteQuietly(reportFile);
		}
	}


	/**
	 * The prefix and header list go to CustomStringArrReportUtil, which writes each array as one
	 * row.
	 */
	@Override
	public File createStringArrReport(List<String[]> objects, String reportNamePrefix, List<String> header) throws IOException {
		return createReportFile(new CustomStringArrReportUtil(reportNamePrefix, header), objects);
	}


}

/*
 * Renders a collection of beans as a PDF with JasperReports: the layout stream is compiled, filled
 * with the given parameters and the beans as data, then exported as PDF. buildToFile opens the
 * target file, hands its stream to buildToOutputStream, and closes the file afterwards. Both
 * methods log failures and rethrow them as IllegalStateException.
 */
package com.branovia.reports.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JasperReportsPdfBuilder implements ReportPdfBuilder {

	/**
	 * getClass() yields the runtime class, so a subclass logs under its own name.
	 */
	Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void buildToFile(Collection<?> inputBeanCollection, Map<String, Object> parameters, InputStream layoutInputStream,
			File outputFile) {
		// Stays null when opening fails, so the finally block only closes a stream that was
		// actually opened.
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outputFile);
			buildToOutputStream(inputBeanCollection, parameters, layoutInputStream, outputStream);
		} catch (FileNotFoundException e) {
			// FileOutputStream also throws this when the file cannot be created or opened, not
			// only when it is absent.
			log.error("Output file not found: " + outputFile, e);
			throw new IllegalStateException("Output file not found: " + outputFile, e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// A close failure is only logged, so it never replaces an exception already
					// thrown from the try block.
					log.error("Failed to close output file: " + outputFile, e);
				}
			}
		}
	}

	@Override
	public void buildToOutputStream(Collection<?> inputBeanCollection, Map<String, Object> parameters, InputStream layoutInputStream,
			OutputStream outputStream) {
		// Compiles the layout on every call. A JRException is logged and rethrown unchecked, so
		// callers see the failure. Neither stream is closed here; the caller owns both.
		try {
			JasperReport jasperReport;
			jasperReport = JasperCompileManager.compileReport(layoutInputStream);
			// Each bean supplies one record, and report fields read their values from the matching
			// bean properties.
			JRBeanCollectionDataSource rpComplianceDs = new JRBeanCollectionDataSource(inputBeanCollection);
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, rpComplianceDs);
			JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
		} catch (JRException e) {
			log.error("Failed to build report PDF", e);
			throw new IllegalStateException("Failed to build report PDF", e);
		}
	}

}

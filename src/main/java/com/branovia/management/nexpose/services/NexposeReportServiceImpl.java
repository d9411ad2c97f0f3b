/*
 * Reads, saves and deletes Nexpose report records through the repository, each in its own
 * transaction, and read-only for lookups.
 */
package com.branovia.management.nexpose.services;

import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;
import com.branovia.management.nexpose.repositories.NexposeReportRepository;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class NexposeReportServiceImpl implements NexposeReportService {

	@Autowired
	private NexposeReportRepository repository;

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public NexposeReport readById(long id) {
		// An absent id yields null instead of an Optional; the controller checks for that null.
		return this.repository.findById(id).orElse(null);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public NexposeReport readByName(String name) {
		return this.repository.findByFileName(name);
	}

	@Transactional
	@PermitAll
	@Override
	public NexposeReport save(NexposeReport nexposeReport) {
		return this.repository.save(nexposeReport);
	}


	@Transactional
	@PermitAll
	@Override
	public NexposeReport update(NexposeReport updated) {
		// Same call as save, since the repository's save both inserts new entities and merges
		// existing ones.
		return this.repository.save(updated);
	}

	@Transactional
	@PermitAll
	public void delete(long id) {
		// this is necessary in order to delete the file connected to the report deleted
		NexposeReport reportToDelete = this.repository.findById(id).orElse(null);
		// A report that failed or is still running has no file.
		if (reportToDelete != null && reportToDelete.getPath() != null) {
			reportToDelete.deleteContentFile();
		}
		// Runs after the file step, so the file is removed while the entity holding its path is
		// still loaded.
		this.repository.deleteById(id);
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<NexposeReport> readByStatus(NexposeReportStatus status) {
		return this.repository.findByStatus(status);
	}

}

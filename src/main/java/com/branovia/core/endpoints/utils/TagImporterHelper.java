/*
 * Parses an uploaded tag CSV into records and groups servers by tag name. Rows with a non-blank
 * invalid IP are skipped, and their positions are reported in a single warning log entry for the
 * logged-in user.
 */
package com.branovia.core.endpoints.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.entities.ImportedServerToTag;
import com.branovia.core.endpoints.entities.ImportedTagRecord;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.LogLevel;
import com.branovia.utils.parsing.csv.CsvParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TagImporterHelper {

	@Autowired
	private CsvParser<ImportedTagRecord> csvParser;

	@Autowired
	private TagRecordParser tagRecordParser;

	@Autowired
	private InetAddressValidator inetAddressValidator;

	@Autowired
	private LogService logService;
	
	@Autowired
	private AuthorizationService authorizationService;

	public Map<String, Collection<ImportedServerToTag>> prepare(final InputStream csv) {

		List<ImportedTagRecord> parsedRecords = csvParser.parse(csv, tagRecordParser);
		// Sized for one key per record with an expected 10 values per key; both are only capacity
		// hints.
		Multimap<String, ImportedServerToTag> multimap = ArrayListMultimap.create(parsedRecords.size(), 10);

		// Counts parsed records from 1, so reported row numbers are positions in the parsed list.
		int i = 1;
		List<Integer> illegalRows = new ArrayList<>();
		for (ImportedTagRecord record : parsedRecords) {
			final String ip = record.getIp();
			// A blank IP is accepted, since the server can still be matched by name or host name.
			// Only a non-blank IP that fails validation marks the row illegal; with records 1
			// valid and 2 holding "abc", illegalRows is [2].
			if (StringUtils.isBlank(ip) || inetAddressValidator.isValid(ip)) {
				multimap.put(record.getTagName(), new ImportedServerToTag()
						.setName(record.getServerName())
						.setHostName(record.getHostName())
						.setIp(record.getIp()));
			} else {
				illegalRows.add(i);
			}
			
			i++;
		}
		
		// Logged once for all skipped rows, with numbers joined as "2,5".
		if (!illegalRows.isEmpty()) {
			logService.log(
					LogLevel.WARN, 
					Messages.message("logs_TagService_skipped_illegal_tags_on_import", 
						illegalRows.stream().map(Object::toString).collect(Collectors.joining(","))), 
					"", 
					authorizationService.readLoggedInUser());
		}
		
		// Each tag maps to its servers in file order, and duplicate rows stay duplicated.
		return multimap.asMap();
	}
}

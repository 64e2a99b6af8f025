/*
 * Imports subscribers from a CSV file with a header row. The file's byte order mark is stripped,
 * the text is decoded as UTF-8, and email and name columns are located by several alternative
 * header names. Each row's first non-blank email is checked against addresses already on the
 * server and earlier in the file, which count as duplicates, and is then validated. Each new
 * subscriber is queued in a single bulk operation that runs once at the end. Call runImport first,
 * then read getImportedSubscribers and getDuplicateCounter; both accumulate across repeated
 * runImport calls.
 */
package se.pelrabex.mt.queries.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;

public class CsvImporter {
	private final File importFile;
	private final MTServer server;
	private final MTBulkOperations bulkOps;
	private final MTNotificationStore notificationStore;

	/**
	 * Internal list returned as is by getImportedSubscribers; it also holds subscribers queued
	 * before a failed import.
	 */
	private final List<MTSubscriber> importedSubscribers = new ArrayList<>();
	/**
	 * Counts rows whose email was already known or appeared earlier in the file. Rows with no
	 * email or an invalid one are not counted.
	 */
	private int duplicateCounter = 0;

	public CsvImporter(File importFile,
	                   MTStore store) {
		this.importFile = importFile;
		server = store.getServer();
		bulkOps = store.getCurrentWorkspace()
		               .getBulkOperations();

		notificationStore = store.getNotificationStore();
	}

	public void runImport() throws FileNotFoundException, IOException {
		// BOMInputStream removes a leading UTF-8, UTF-16 or UTF-32 byte order mark if present; the
		// reader below always decodes the rest as UTF-8.
		try (BOMInputStream inputStream = new BOMInputStream(new FileInputStream(importFile),
		                                                     ByteOrderMark.UTF_8,
		                                                     ByteOrderMark.UTF_16BE,
		                                                     ByteOrderMark.UTF_16LE,
		                                                     ByteOrderMark.UTF_32BE,
		                                                     ByteOrderMark.UTF_32LE)) {
			CSVParser reader = CSVFormat.DEFAULT.withFirstRecordAsHeader()
			                                    .parse(new InputStreamReader(inputStream,
			                                                                 StandardCharsets.UTF_8));
			Map<String, Integer> header = reader.getHeaderMap();
			// -1 marks a missing column, which getValue treats as having no value.
			int givenNameIndex = header.getOrDefault("Given Name", -1);
			int firstNameIndex = header.getOrDefault("First Name", -1);
			int familyNameIndex = header.getOrDefault("Family Name", -1);
			int lastNameIndex = header.getOrDefault("Last Name", -1);
			int nameIndex = header.getOrDefault("Name", -1);
			int emailAddressIndex = header.getOrDefault("E-mail Address", -1);
			int email2AddressIndex = header.getOrDefault("E-mail 2 Address", -1);
			int email3AddressIndex = header.getOrDefault("E-mail 3 Address", -1);
			int email1ValueIndex = header.getOrDefault("E-mail 1 - Value", -1);
			int email2ValueIndex = header.getOrDefault("E-mail 2 - Value", -1);

			// Seeded with the emails the notification store already holds. Comparison is exact, so
			// addresses differing only in case count as different.
			Set<String> existingSubscribers = new HashSet<>(notificationStore.findSubscriberEmails());
			// With both flags false, the validator rejects addresses on local host names and on
			// domains that are only a top-level domain.
			EmailValidator validator = EmailValidator.getInstance(false, false);
			for (CSVRecord record : reader.getRecords()) {
				Optional<String> email = getValue(emailAddressIndex,
				                                  record).or(() -> getValue(email2AddressIndex,
				                                                            record))
				                                         .or(() -> getValue(email3AddressIndex,
				                                                            record))
				                                         .or(() -> getValue(email1ValueIndex,
				                                                            record))
				                                         .or(() -> getValue(email2ValueIndex,
				                                                            record));
				if (email.isPresent()) {
					if (existingSubscribers.contains(email.get())) {
						duplicateCounter++;
					} else if (validator.isValid(email.get())) {
						// First name falls back from First Name to Given Name to the full Name,
						// and last name from Last Name to Family Name. A row with only Name "A B"
						// gets first name "A B" and no last name.
						String firstName = getValue(firstNameIndex,
						                            record).or(() -> getValue(givenNameIndex,
						                                                      record))
						                                   .or(() -> getValue(nameIndex, record))
						                                   .orElse("");
						String lastName = getValue(lastNameIndex,
						                           record).or(() -> getValue(familyNameIndex,
						                                                     record))
						                                  .orElse("");

						// Recorded before the subscriber is created, so a later row with the same
						// email counts as a duplicate.
						existingSubscribers.add(email.get());
						MTSubscriber subscriber = server.createSubscriber(email.get());
						// Only the "" fallback can be blank here, so missing names are stored as
						// null.
						subscriber.setFirstName(firstName.isBlank() ? null : firstName);
						subscriber.setLastName(lastName.isBlank() ? null : lastName);

						importedSubscribers.add(subscriber);
						bulkOps.saveSubscriber(subscriber);
					}
				}
			}
			// Runs once, after all rows are queued; nothing is persisted before it. A parse
			// failure leaves the loop before this call, so nothing is saved.
			bulkOps.execute();
		}
	}

	public List<MTSubscriber> getImportedSubscribers() {
		return importedSubscribers;
	}

	public int getDuplicateCounter() {
		return duplicateCounter;
	}

	/**
	 * Returns empty for a missing column, an index past the end of a short row, or a blank cell;
	 * otherwise it returns the cell untrimmed. For example, index 5 on a 4-field record gives
	 * empty.
	 */
	private Optional<String> getValue(int index,
	                                  CSVRecord record) {
		String value = null;
		if (index != -1 && index < record.size()) {
			String s = record.get(index);
			value = s.isBlank() ? null : s;
		}
		return Optional.ofNullable(value);
	}
}

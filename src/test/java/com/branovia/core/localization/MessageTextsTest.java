/*
 * Checks that user-facing texts come from managerMessages.properties, in two ways. The first test
 * drives the application through MockMvc as an admin and compares a role refusal, an audit entry
 * and an empty tag import with their expected texts. The second loads the properties file from the
 * classpath and scans the Java sources of the module directories for message calls with a string
 * literal key. It fails with a list of every file and key that the file lacks.
 */
package com.branovia.core.localization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.auditing.repositories.LogRepository;
import com.branovia.core.localization.services.Messages;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** Refusals, audit entries and the tag import answer with the texts of managerMessages.properties. */
@SpringBootTest
@AutoConfigureMockMvc
class MessageTextsTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private LogRepository logs;

    @Test
    void refusalAuditEntryAndTagImportCarryTheirTexts() throws Exception {
        // Built once and attached to each request below, so all three requests run as the same
        // admin, each with a CSRF token.
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        mvc.perform(post("/experimental/roles").with(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"\",\"permissions\":[\"MANAGE_TAGS\"]}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("A role needs a name"));
        // A random suffix makes the audit message unique, so entries left by other runs that share
        // the database cannot raise the count of exactly one.
        String name = "Texts " + UUID.randomUUID();
        mvc.perform(post("/experimental/roles").with(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"permissions\":[\"MANAGE_TAGS\"]}")).andExpect(status().isOk());
        assertThat(logs.countByMessage("Role " + name + " was created")).isEqualTo(1);
        // A zero-byte upload under the part name file must be refused with the text itself as the
        // plain response body, not wrapped in JSON.
        mvc.perform(multipart("/fileUpload/tags").file(new MockMultipartFile("file", "t.csv", "text/csv", new byte[0]))
                .with(admin).with(csrf())).andExpect(status().isBadRequest()).andExpect(content().string("The uploaded CSV file is empty"));
    }

    @Test
    void everyKeyTheCodeLooksUpAsALiteralHasAText() throws Exception {
        Properties texts = new Properties();
        try (InputStream in = Messages.class.getResourceAsStream("/managerMessages.properties")) {
            texts.load(in);
        }
        // Group 1 is an optional Messages. prefix and group 2 is the literal key. The lookbehind
        // rejects a match right after a word character or a dot, so logMessage("k") and
        // other.message("k") are skipped. It also stops a second match starting at message( inside
        // Messages.message(, which would count that call twice.
        Pattern call = Pattern.compile("(?<![\\w.])(Messages\\.)?message\\(\\s*\"([^\"]+)\"");
        List<String> missing = new ArrayList<>();
        // Walks at most 20 levels below the working directory. It keeps only Java files under
        // src/main/java of a top-level directory whose name is three digits and an underscore
        // followed by more characters, so test sources and other folders are not scanned.
        try (Stream<Path> files = Files.find(Paths.get("."), 20, (p, a) -> p.toString().matches("\\./\\d{3}_[^/]+/src/main/java/.*\\.java"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // ISO-8859-1 maps every byte to a character, so a file in any encoding is read
                // without a decoding error.
                String src = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                boolean imported = src.contains("import static com.branovia.core.localization.services.Messages.message;");
                Matcher m = call.matcher(src);
                while (m.find()) {
                    // A bare message( call counts only in files that statically import
                    // Messages.message, while a call with the prefix counts in any file. For
                    // example, Messages.message("x") anywhere is checked for key x.
                    if ((imported || m.group(1) != null) && !texts.containsKey(m.group(2))) {
                        missing.add(file + ": " + m.group(2));
                    }
                }
            }
        }
        // Because every gap is collected before this assertion, one failure reports all missing
        // keys together.
        assertThat(missing).isEmpty();
    }
}

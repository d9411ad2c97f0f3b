/*
 * Checks how posted prediction data is written to local storage. Each test points the storage
 * bean's localPath at a JUnit temporary directory, clears its currentFolder, and puts the old
 * values back in a finally block, because the Spring context and the bean are shared. The first
 * test posts a patching record, a readiness record and a broken body, then counts the JSON files
 * written. The second test switches the date format to whole days and clears currentFolder before
 * each post, so that each post behaves like a restart on the same day, and counts the archives
 * produced.
 */
package com.branovia.pg.prediction.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** Prediction data posted to the server is stored as one JSON file per record, readiness records prefixed. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class PredictionDataControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private PredictionDataLocalStorageUtil storage;

    /**
     * JUnit creates a new temporary directory for each test method, so files from one test do not
     * count in the other.
     */
    @TempDir
    Path dir;

    @Test
    void storesPatchingAndReadinessRecordsAndRejectsBadBody() throws Exception {
        Object before = ReflectionTestUtils.getField(storage, "localPath");
        ReflectionTestUtils.setField(storage, "localPath", dir.toString());
        // Clearing currentFolder makes the storage pick a folder under the new localPath instead
        // of reusing one opened by an earlier test.
        ReflectionTestUtils.setField(storage, "currentFolder", null);
        try {
            mvc.perform(post("/prediction-data").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"coreServerId\":\"core1\",\"numCpu\":4}"))
                    .andExpect(status().isCreated()).andExpect(jsonPath("$.numCpu").value(4));
            mvc.perform(post("/prediction-data").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"type\":\"readiness\",\"coreServerId\":\"core1\"}"))
                    .andExpect(status().isCreated());
            // A truncated JSON body is refused with a client error and writes no file, which is
            // why only two files are expected below.
            mvc.perform(post("/prediction-data").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"coreServerId\":"))
                    .andExpect(status().is4xxClientError());

            List<String> names = files();
            assertThat(names).hasSize(2);
            // The patching record's file is named after its core server id; the readiness record
            // gets an "rdy-" prefix before the id.
            assertThat(names).anyMatch(n -> n.startsWith("core1-") && n.endsWith(".json"));
            assertThat(names).anyMatch(n -> n.startsWith("rdy-core1-"));
        } finally {
            ReflectionTestUtils.setField(storage, "localPath", before);
            ReflectionTestUtils.setField(storage, "currentFolder", null);
        }
    }

    @Test
    void aRestartOnTheSameDayKeepsTheEarlierArchiveOfTheDay() throws Exception {
        Object before = ReflectionTestUtils.getField(storage, "localPath");
        // The original date format is kept so it can be restored; a day-only format makes all
        // three posts fall into the same day's folder name.
        Object format = ReflectionTestUtils.getField(storage, "dateFormat");
        ReflectionTestUtils.setField(storage, "localPath", dir.toString());
        ReflectionTestUtils.setField(storage, "dateFormat", new SimpleDateFormat("yyyy-MM-dd"));
        try {
            // after each restart the first record archives the day's folder written before it
            for (int i = 0; i < 3; i++) {
                ReflectionTestUtils.setField(storage, "currentFolder", null);
                mvc.perform(post("/prediction-data").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                                .content("{\"coreServerId\":\"core" + i + "\"}"))
                        .andExpect(status().isCreated());
            }
            // Three posts after three restarts: the first finds no earlier folder to archive and
            // each of the next two archives the one before it, giving two tar.gz files.
            assertThat(files()).filteredOn(n -> n.endsWith(".tar.gz")).hasSize(2);
        } finally {
            ReflectionTestUtils.setField(storage, "localPath", before);
            ReflectionTestUtils.setField(storage, "dateFormat", format);
            ReflectionTestUtils.setField(storage, "currentFolder", null);
        }
    }

    /**
     * Walks the whole temporary tree, including subfolders, and returns only the names of regular
     * files; the stream is closed by try-with-resources.
     */
    private List<String> files() throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
    }
}

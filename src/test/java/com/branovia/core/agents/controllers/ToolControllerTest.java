/*
 * Checks the tool and VAI endpoints, the two scheduled jobs when called directly, and the library
 * report, against the shared database with no rollback between tests. Rows and files are named
 * with random UUIDs so that tests do not see each other's data, and the folder tests delete their
 * files and rerun the folder scan in finally blocks to remove the matching rows. The jobs need the
 * system user row, which systemUser() inserts if it is missing.
 */
package com.branovia.core.agents.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.agents.VaiPackages;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolCleanerJob;
import com.branovia.core.agents.services.VaiJob;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/** Tools and VAIs: the lists, VAI upload, the type filter, the scheduled VAI folder listener and cleaner of unused native tools, and the library report. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ToolControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private ToolCleanerJob toolCleanerJob;

    @Autowired
    private VaiJob vaiJob;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @PersistenceContext
    private EntityManager em;

    @Test
    void listsToolsByQueryAndRefusesAnUnknownType() throws Exception {
        AppUser admin = admin();
        // A random prefix confines the $in query to the two tools made here.
        String prefix = "listed-" + UUID.randomUUID();
        // The tools are created b before a, so the expected a-then-b order cannot come from
        // insertion order alone.
        tool(prefix + "-b");
        tool(prefix + "-a");

        // The query is a JSON filter using an $in operator on the tool name.
        mvc.perform(get("/experimental/tools").with(user(admin))
                        .param("query", "{\"name\":{\"$in\":[\"" + prefix + "-a\",\"" + prefix + "-b\"]}}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.content[0].toolName").value(prefix + "-a"))
                .andExpect(jsonPath("$.content[1].toolName").value(prefix + "-b"));
        // The read runs in the transactional executor, which answers a failure (here the unknown type) with no body.
        mvc.perform(get("/experimental/tools").with(user(admin)).param("type", "NO_SUCH_TYPE"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void cleanerJobRemovesNativeToolsThatNoAgentUses() {
        // The cleaner runs as the system user, so that row must exist before it is called.
        systemUser();
        // Tools made by tool() have only a name and an icon and no agent, so both qualify for
        // removal.
        long first = tool("native-" + UUID.randomUUID());
        long second = tool("native-" + UUID.randomUUID());

        toolCleanerJob.removeUnusedTools();

        // Both rows must be gone; em.find returns null for a removed id.
        Boolean gone = tx.execute(t -> em.find(Tool.class, first) == null && em.find(Tool.class, second) == null);
        assertThat(gone).isTrue();
    }

    @Test
    void libraryReportFillsTheTemplateForTheUser() throws Exception {
        // The report is sent as a downloadable Library.html attachment.
        String html = mvc.perform(get("/libraryReport").with(user(admin())))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=Library.html"))
                .andReturn().getResponse().getContentAsString();
        // "Report Admin" is the first and last name that admin() sets, and no PLACEHOLDER marker
        // may be left unfilled.
        assertThat(html).contains("Agent Services", "Report Admin", "<TD>Service Name</TD>")
                .doesNotContain("PLACEHOLDER");
    }

    @Test
    void vaiJobAddsAndRemovesPackagesAsTheFolderChanges() throws Exception {
        systemUser();
        Path folder = Files.createDirectories(Path.of(branoviaProperties.getAgentPackagesPath()));
        String toolName = "folder-tool-" + UUID.randomUUID();
        Path first = vai(folder, toolName, "1.0");
        Path second = vai(folder, toolName, "2.0");
        // A file with the .vai suffix that is not a zip; the scan must skip it and still register
        // the two valid packages.
        Path broken = Files.writeString(folder.resolve(toolName + "-broken.vai"), "not a package");
        try {
            vaiJob.checkFolderChanges();
            // Vai.path holds the bare file name, so it is compared with getFileName().
            assertThat(vaiNames(toolName)).containsExactlyInAnyOrder(first.getFileName().toString(), second.getFileName().toString());

            Files.delete(first);
            // After a file is deleted, the next scan removes its row and keeps the other.
            vaiJob.checkFolderChanges();
            assertThat(vaiNames(toolName)).containsExactly(second.getFileName().toString());
        } finally {
            Files.deleteIfExists(first);
            Files.deleteIfExists(second);
            Files.deleteIfExists(broken);
            // A final scan after deleting every file removes this tool's remaining rows.
            vaiJob.checkFolderChanges();
        }
    }

    @Test
    void uploadsVaisListsThemAndRefusesATakenFileName() throws Exception {
        AppUser admin = admin();
        // The packages are built in a temporary folder, so only the upload puts them into the
        // packages folder.
        Path scratch = Files.createTempDirectory("vais");
        String toolName = "uploaded-tool-" + UUID.randomUUID();
        Path first = vai(scratch, toolName, "1.0");
        Path second = vai(scratch, toolName, "2.0");
        Path folder = Path.of(branoviaProperties.getAgentPackagesPath());
        try {
            for (Path vai : List.of(first, second)) {
                mvc.perform(multipart("/experimental/vais").file(new MockMultipartFile("file", vai.getFileName().toString(), null, Files.readAllBytes(vai)))
                                .with(user(admin)).with(csrf()))
                        .andExpect(status().isCreated());
            }
            // Both uploads are listed under the tool name.
            mvc.perform(get("/experimental/vais").with(user(admin)).param("query", "{\"toolName\":\"" + toolName + "\"}"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2));
            // Uploading again under a file name already in use is refused with 400.
            mvc.perform(multipart("/experimental/vais").file(new MockMultipartFile("file", first.getFileName().toString(), null, Files.readAllBytes(first)))
                            .with(user(admin)).with(csrf()))
                    .andExpect(status().isBadRequest());
        } finally {
            // The uploads were stored in the packages folder under their original file names.
            Files.deleteIfExists(folder.resolve(first.getFileName()));
            Files.deleteIfExists(folder.resolve(second.getFileName()));
            // The scan that removes the uploaded packages' rows runs as the system user, so that
            // row is made sure of first.
            systemUser();
            vaiJob.checkFolderChanges();
        }
    }

    private List<String> vaiNames(String toolName) {
        // Returns the stored path of every Vai row for the tool, in no set order.
        return tx.execute(t -> em.createQuery("select v.path from Vai v where v.toolName = :name", String.class)
                .setParameter("name", toolName).getResultList());
    }

    private static Path vai(Path folder, String toolName, String version) throws Exception {
        // The file name is tool-version.vai, the same form the uploads use.
        return Files.write(folder.resolve(toolName + "-" + version + ".vai"),
                VaiPackages.vai(toolName + "-" + version, toolName, version, "osFamily: \"linux\""));
    }

    // The scheduled jobs run as the system user, a row nothing in the build seeds yet.
    private void systemUser() {
        tx.executeWithoutResult(t -> {
            // The row is created only when no user has this username yet, so repeated calls across
            // tests add no duplicate.
            if (em.createQuery("select count(u) from AppUser u where u.username = 'Policy Manager'", Long.class).getSingleResult() == 0) {
                AppUser system = new AppUser();
                system.setUsername("Policy Manager");
                system.setFirstName("Policy");
                system.setLastName("Manager");
                system.setAdmin(true);
                system.setEnabled(true);
                // The system user is marked NON_DELETABLE.
                system.setStatus(UserStatus.NON_DELETABLE);
                em.persist(system);
            }
        });
    }

    private AppUser admin() {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("tools-" + UUID.randomUUID());
            u.setFirstName("Report");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }

    /**
     * Persists a tool and commits it, returning the id read after persist.
     */
    private long tool(String name) {
        return tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName(name);
            tool.setIcon(new byte[] {1});
            em.persist(tool);
            return tool.getId();
        });
    }
}

/*
 * Drives the service through one sequence in a full Spring Boot context: clear the type, add two
 * messages, read the current one, then clear again and expect nothing current.
 */
package com.branovia.adminmsg;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.entities.AdminMessageType;
import com.branovia.adminmsg.services.AdminMessagesService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** Admin messages are stored, read back as the current one, kept single per type, and deactivated. */
@SpringBootTest
@AutoConfigureMockMvc
class AdminMessagesServiceTest {

    @Autowired
    private AdminMessagesService adminMessagesService;

    @Test
    void storesOneActiveMessagePerTypeAndDeactivatesIt() {
        AdminMessageType type = AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE;
        // Deactivating first leaves no active message of this type from earlier runs, so the null
        // check starts from a known state.
        adminMessagesService.deactivateMessagesOfType(type);
        assertThat(adminMessagesService.getCurrentMessage()).isNull();

        adminMessagesService.addMessageIfNotActive(new AdminMessage(type, "first", "http://localhost/help"));
        // This add comes while "first" is still active, so the assertions below expect it to be
        // ignored and the first message's help URL kept.
        adminMessagesService.addMessageIfNotActive(new AdminMessage(type, "second"));
        AdminMessage current = adminMessagesService.getCurrentMessage();
        assertThat(current.getMessage()).isEqualTo("first");
        assertThat(current.getHelpUrl()).isEqualTo("http://localhost/help");

        adminMessagesService.deactivateMessagesOfType(type);
        assertThat(adminMessagesService.getCurrentMessage()).isNull();
    }
}

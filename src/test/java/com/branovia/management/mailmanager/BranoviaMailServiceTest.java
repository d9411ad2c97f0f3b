/*
 * Checks that BranoviaMailService delivers through the SMTP host and port stored in the settings,
 * and refuses to send once mail is disabled. A GreenMail server on a free loopback port receives
 * the mail. Its port is written into the settings before the first send, because the service takes
 * its server from there. The test flips mail on, sends two messages in one call, checks what
 * arrived, then flips mail off and checks that nothing more arrives. Mail is switched off again in
 * finally whatever happens.
 */
package com.branovia.management.mailmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.SettingsKeys;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;

/** The mail service sends through the SMTP server of the mail settings (GreenMail on loopback), and only when mail is enabled. */
@SpringBootTest
@AutoConfigureMockMvc
class BranoviaMailServiceTest {

    @Autowired
    private BranoviaMailService mailService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Writes a setting whether or not it already exists: a missing key is created, an existing one
     * gets its value replaced through update. setValue returns the property, so it can be passed
     * straight on.
     */
    private void set(SettingsKeys key, String value) {
        SProperty property = settingsService.getPropertyByKey(key);
        if (property == null) {
            settingsService.create(key, value);
        } else {
            settingsService.update(property.setValue(value));
        }
    }

    /**
     * The body is derived from the subject ("first" gives "body of first"). No sender is set here.
     */
    private SimpleMailMessage message(String to, String subject) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(to);
        message.setSubject(subject);
        message.setText("body of " + subject);
        return message;
    }

    @Test
    void messagesReachTheConfiguredServerAndDisabledMailIsRefused() throws Exception {
        // A dynamic port avoids clashes with anything else listening. The chosen port is the one
        // copied into the settings below.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            set(SettingsKeys.mailSmtpHost, "127.0.0.1");
            set(SettingsKeys.mailSmtpPort, String.valueOf(smtp.getSmtp().getPort()));
            set(SettingsKeys.mailEnabled, "true");

            // Both messages go through one varargs call.
            mailService.sendSimpleMail(message("a@example.test", "first"), message("b@example.test", "second"));

            // Waits up to 5000 ms for two messages to arrive, since delivery is asynchronous to
            // the server.
            assertThat(smtp.waitForIncomingEmail(5000, 2)).isTrue();
            MimeMessage[] received = smtp.getReceivedMessages();
            assertThat(received).extracting(MimeMessage::getSubject).containsExactlyInAnyOrder("first", "second");
            // The messages carry no sender of their own, so this address is one the service
            // supplies.
            assertThat(received[0].getFrom()[0].toString()).contains("branovia@localhost");

            set(SettingsKeys.mailEnabled, "false");
            // With mail disabled, the call throws MailException, and the received count staying at
            // 2 shows nothing was delivered.
            assertThatThrownBy(() -> mailService.sendSimpleMail(message("c@example.test", "third")))
                    .isInstanceOf(MailException.class);
            assertThat(smtp.getReceivedMessages()).hasSize(2);
        } finally {
            set(SettingsKeys.mailEnabled, "false");
            // Mail is disabled before the server stops, so later tests never try the stopped port.
            smtp.stop();
        }
    }
}

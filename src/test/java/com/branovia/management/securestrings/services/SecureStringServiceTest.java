package com.branovia.management.securestrings.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.securestrings.entities.SecureString;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** Secrets are stored encrypted under the installation's keys and read back by the started server's service. */
@SpringBootTest
@AutoConfigureMockMvc
class SecureStringServiceTest {

    @Autowired
    private SecureStringService service;

    @Test
    void securedTextIsEncryptedReadableAndStableSoChangesCanBeDetected() {
        SecureString secured = service.secure("p@ss word");
        assertThat(secured.getEncryptedContent()).isNotBlank().doesNotContain("p@ss");
        assertThat(service.read(secured)).isEqualTo("p@ss word");
        // discovery-source updates compare secured values to see whether a secret changed
        assertThat(service.secure("p@ss word")).isEqualTo(secured);
        assertThat(service.secure("other")).isNotEqualTo(secured);
        assertThat(service.read(null)).isNull();
        assertThat(service.read(service.secure(null))).isNull();
        assertThat(service.readConstantKey(new SecureString(""))).isEmpty();
        // the static access used where Spring does not inject goes through the same service
        assertThat(SecureStringStatic.read(secured)).isEqualTo("p@ss word");
        assertThat(SecureStringStatic.secure("p@ss word")).isEqualTo(secured);
    }

    @Test
    void constantKeyIsSeparateFromTheRegularKey() {
        SecureString constant = service.secureUsingConstantKey("value");
        assertThat(constant).isNotEqualTo(service.secure("value"));
        assertThat(service.readConstantKey(constant)).isEqualTo("value");
        assertThat(service.read(constant)).isNotEqualTo("value");
    }

    @Test
    void obfuscatedTextDiffersEachTimeAndReadsBack() {
        String first = service.obfuscateSecure("text");
        assertThat(service.obfuscateSecure("text")).isNotEqualTo(first);
        assertThat(service.obfuscateRead(first)).isEqualTo("text");
    }
}

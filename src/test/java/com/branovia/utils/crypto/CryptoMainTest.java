package com.branovia.utils.crypto;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command-line tool encrypts with the given key, and refuses a key and a key file together. */
class CryptoMainTest {

    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;

    /**
     * Each test gets fresh buffers. The originals are saved first so restore() can put them back
     * and later tests print normally.
     */
    @BeforeEach
    void capture() {
        oldOut = System.out;
        oldErr = System.err;
        // Autoflush makes sure the printed text is in the buffer before the test reads it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    @Test
    void printsTextEncryptedWithKey() throws Exception {
        CryptoMain.main(new String[] {"-k", KEY, "-t", "secret text"});

        String printed = out.toString().trim();
        // The ciphertext is the text after the last "E:" marker in the output.
        String encrypted = printed.substring(printed.lastIndexOf("E:") + 2).trim();
        assertThat(encrypted).isNotEqualTo("secret text");
        // Decrypting with the same key must give back the input, so the output really is
        // ciphertext of that text.
        assertThat(new Obfuscator(KEY).deObfuscate(encrypted)).isEqualTo("secret text");
    }

    @Test
    void keyAndFileTogetherPrintErrorAndUsage() throws Exception {
        // Passing both -k and -f prints the error to stderr and the usage text to stdout.
        CryptoMain.main(new String[] {"-k", KEY, "-f", "some.secret", "-t", "x"});

        assertThat(err.toString()).contains("Either <key> of < file> option is expected");
        assertThat(out.toString()).contains("usage").contains("--key");
    }
}

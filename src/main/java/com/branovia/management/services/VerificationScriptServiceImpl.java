package com.branovia.management.services;

import com.branovia.management.entities.VerificationScript;
import com.branovia.management.repositories.VerificationScriptRepository;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class VerificationScriptServiceImpl implements VerificationScriptService {

    @Autowired
    private VerificationScriptRepository repository;

    /**
     * Reads {@link VerificationScript} with specified identifier, or returns {@code null} if not found.
     *
     * @param id identifier
     *
     * @return found {@link VerificationScript} instance or {@code null}
     */
    @Transactional(readOnly = true)
    @PermitAll
    public VerificationScript read(final long id) {
        return repository.findById(id).orElse(null);
    }

    /**
     * Persists specified {@link VerificationScript}.
     *
     * @param script provided {@link VerificationScript} instance
     *
     * @return saved {@link VerificationScript} instance
     */
    @Transactional
    @PermitAll
    public VerificationScript create(final VerificationScript script) {
        script.setOutputMessage(script.getOutputMessage());

        return repository.save(script);
    }

    /**
     * Sets outcomes for the verification script record that is identified by the provided {@code id}.
     *
     * @param id            verification script identifier
     * @param exitCode      script's exit code, e.g. {@code 1}
     * @param outputMessage script's message, e.g: {@code "Failed"}
     */
    @Transactional
    @PermitAll
    public void update(final long id, final long exitCode, final String outputMessage) {
        final VerificationScript script = repository.findById(id).orElse(null);
        if (script == null) {
            throw new IllegalArgumentException(
                    String.format("Verification script with id %s was not found", id));
        }
        script.setExitCode(exitCode);
        script.setOutputMessage(outputMessage);
    }
}

/*
 * Turns a map of file names to open input streams into one persisted executable, and reads or
 * deletes executables by ID through the JPA repository. The create method first validates the map,
 * then reads each stream fully into an ExecutableFile through a lambdaj converter. It then saves
 * and flushes a single Executable holding all the files, within one transaction. The read and
 * delete methods only check the ID before passing it to the repository.
 */
package com.branovia.core.executables.services;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.branovia.core.executables.entities.Executable;
import com.branovia.core.executables.entities.ExecutableFile;
import com.branovia.core.executables.repositories.ExecutableRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of executable service
 *
 */
@Service
public final class ExecutableServiceImpl implements ExecutableService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ExecutableRepository repository;

    @Override
    @Transactional
    @PermitAll
    public Executable create(final Map<String, InputStream> filesMap) {
        // An empty map fails here with IllegalArgumentException before any stream is read; null
        // keys are rejected on the next line, but empty keys are caught only inside the converter.
        Validate.notEmpty(filesMap, "Files array is null or empty");
        Validate.noNullElements(filesMap.keySet(), "File name is null");

        if (logger.isDebugEnabled()) {
            logger.debug("Creating executable with {} files", filesMap.size());
        }

        // convert stream to byte array, call lambdaj converter
        final List<ExecutableFile> files = Lambda.convert(filesMap.entrySet(),
                new Converter<Map.Entry<String, InputStream>, ExecutableFile>() {

                    @Override
                    public ExecutableFile convert(final Map.Entry<String, InputStream> fileEntry) {
                        try {
                            Validate.notEmpty(fileEntry.getKey(), "Failed name is null or empty");
                            Validate.notNull(fileEntry.getValue(), "File '" + fileEntry.getKey() + "' stream is null");

                            if (logger.isDebugEnabled()) {
                                logger.debug("reading file '{}'", fileEntry.getKey());
                            }

                            // Each stream is read to its end into memory, and it is not closed
                            // here, so the caller keeps ownership of it.
                            return new ExecutableFile(fileEntry.getKey(), IOUtils.toByteArray(fileEntry.getValue()));
                        } catch (IOException ex) {
                            String errMessage = String.format("Failed to read file '%s'", fileEntry.getKey());
                            logger.error(errMessage, ex);
                            // Wrapping the checked IOException lets it escape the converter; a
                            // read failure on any one file aborts the whole create, and because
                            // the exception is unchecked the transaction rolls back.
                            throw new RuntimeException(errMessage, ex);
                        }
                    }
                });

        if (logger.isDebugEnabled()) {
            logger.debug("Executable files are processed");
        }

        // Flushing forces the insert now, so database errors surface inside this method rather
        // than later at commit.
        final Executable executable = repository.saveAndFlush(
                new Executable(files.toArray(new ExecutableFile[files.size()])));

        if (logger.isInfoEnabled()) {
            logger.info("Executable was created ({} file(s))", files.size());
        }

        return executable;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Executable read(final Long id) {
        Validate.notNull(id, "Executable ID is null");

        // An unknown ID yields null rather than an exception, so callers must check the result.
        return repository.findById(id).orElse(null);
    }

    @Override
    @PermitAll
    @Transactional
    public void delete(final Long id) {
        Validate.notNull(id, "Executable ID is null");

        repository.deleteById(id);

        if (logger.isInfoEnabled()) {
            logger.info("Executable {} was removed", id);
        }
    }

}

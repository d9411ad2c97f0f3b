/*
 * Implements the category operations as transactional service methods over CategoryRepository,
 * validating input and turning persistence failures on create into IllegalArgumentException with a
 * localized message.
 */
package com.branovia.management.categories.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.categories.entities.Category;
import com.branovia.management.categories.repositories.CategoryRepository;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The implementation of {@linkplain CategoryService}.
 *
 */
@Service
public final class CategoryServiceImpl implements CategoryService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private CategoryRepository repository;

    @Override
    @PermitAll
    @Transactional
    public Category create(String name) {
        // Null and empty names fail here with IllegalArgumentException before logging or any
        // database access; a name made only of spaces passes.
        Validate.notEmpty(name, "The category name is null or empty");
        if (logger.isInfoEnabled()) {
            logger.info("Create category '{}'", name);
        }

        try {
            // saveAndFlush writes the insert immediately, so a constraint violation is raised
            // inside this try block rather than later at transaction commit, where the catch could
            // not map it.
            return repository.saveAndFlush(new Category(name));
        } catch (JpaSystemException | DataIntegrityViolationException ex) {
            logger.error(String.format("Failed to create category '%s'", name), ex);

            // Every JpaSystemException or constraint violation is reported as a duplicate name, as
            // IllegalArgumentException, so the controller returns 400.
            throw new IllegalArgumentException(Messages.message(
                    "category.err.duplication", new String[]{name}));
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<Category> readAll() {
        // Runs in a read-only transaction and returns every stored category, with no paging or
        // ordering applied here.
        return repository.findAll();
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteById(Long id) {
        repository.deleteById(id);
    }
}

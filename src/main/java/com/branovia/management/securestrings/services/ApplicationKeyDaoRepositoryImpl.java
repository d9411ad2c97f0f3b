/*
 * Each public method goes through readOrCreate, which loads the single row with id
 * ApplicationKey.ID and, if there is none, fills both keys with fresh random values and persists
 * the row. REQUIRES_NEW gives each call its own transaction, so a first insert or a key change
 * commits when the method returns, apart from the caller's transaction.
 */
package com.branovia.management.securestrings.services;

import com.branovia.management.securestrings.entities.ApplicationKey;
import com.branovia.utils.crypto.Obfuscator;

import java.security.SecureRandom;
import java.util.Base64;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the installation's keys in the database; both are made at random the first time one is
 * asked for.
 */
@Repository
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class ApplicationKeyDaoRepositoryImpl implements ApplicationKeyDaoRepository {

    /**
     * A single static generator is shared by every instance and call.
     */
    private static final SecureRandom random = new SecureRandom();

    @PersistenceContext
    private EntityManager em;

    @Override
    public String getKey() {
        return readOrCreate().getKey();
    }

    @Override
    public String getConstantKey() {
        return readOrCreate().getConstantKey();
    }

    @Override
    public void setKey(String key) {
        // The row returned is managed, so the new key is written by dirty checking when this
        // method's transaction commits.
        readOrCreate().setKey(key);
    }

    private ApplicationKey readOrCreate() {
        ApplicationKey applicationKey = em.find(ApplicationKey.class, ApplicationKey.ID);
        // Only on the first call is there no row; the constant key is set here and nowhere else in
        // this class.
        if (applicationKey == null) {
            applicationKey = new ApplicationKey();
            applicationKey.setKey(newKey());
            applicationKey.setConstantKey(newKey());
            em.persist(applicationKey);
        }
        return applicationKey;
    }

    private static String newKey() {
        byte[] key = new byte[Obfuscator.KEY_LENGTH];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}

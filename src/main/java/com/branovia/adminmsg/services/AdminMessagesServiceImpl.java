/*
 * Serves the current admin message and adds or retires messages by type, each call in its own
 * transaction over the repository queries.
 */
package com.branovia.adminmsg.services;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.entities.AdminMessageType;

import java.util.Optional;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AdminMessagesServiceImpl implements AdminMessagesService {

    @Autowired
    AdminMessageRepository repository;


    @PermitAll
    @Override
    @Transactional
    public AdminMessage getCurrentMessage() {
        // Newest active message of any type, or null instead of an empty Optional when none is
        // active.
        return repository.findFirstByActiveOrderByCreatedDesc(true).orElse(null);
    }

    @PermitAll
    @Override
    @Transactional
    public void addMessageIfNotActive(AdminMessage m) {
        Optional<AdminMessage> oldMessage = repository.findFirstByActiveAndTypeOrderByCreatedDesc(true, m.getType());
        // An active message of the same type blocks the save and m is dropped without notice, so
        // deactivate that type first to replace it.
        if(!oldMessage.isPresent()) {
            repository.save(m);
        }
    }

    @PermitAll
    @Override
    @Transactional
    public void deactivateMessagesOfType(AdminMessageType type) {
        // This method's transaction is the one the modifying query needs.
        repository.deactivateAllByType(type);
    }
}

/*
 * Stores admin messages keyed by a Date, finds the newest active one overall or of one type, and
 * bulk-deactivates a type.
 */
package com.branovia.adminmsg.services;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.entities.AdminMessageType;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface AdminMessageRepository extends JpaRepository<AdminMessage, Date> {

    /**
     * Sorts active rows by created, newest first, and keeps only the first; empty when nothing is
     * active.
     */
    Optional<AdminMessage> findFirstByActiveOrderByCreatedDesc(boolean active);

    Optional<AdminMessage> findFirstByActiveAndTypeOrderByCreatedDesc(boolean active, AdminMessageType type);


    /**
     * Bulk JPQL update that needs a running transaction; it skips the persistence context, so
     * already loaded messages keep active=true.
     */
    @Modifying
    @Query("update AdminMessage am set am.active=false where am.active=true  and am.type = ?1")
    void deactivateAllByType(AdminMessageType type);
}

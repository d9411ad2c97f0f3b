/*
 * Looks up stored ExternalTicket rows by Long id, by the provider's ticket id, or through the JPQL
 * query by the id of the linked activity.
 */
package com.branovia.management.externaltickets.repositories;

import com.branovia.management.externaltickets.entities.ExternalTicket;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ExternalTicketRepository extends JpaRepository<ExternalTicket, Long> {

  ExternalTicket findByTicketId(String ticketId);

  @Query("SELECT ticket FROM ExternalTicket ticket WHERE ticket.activity.id = ?1")
  ExternalTicket findByActivityId(Long activityId);
}

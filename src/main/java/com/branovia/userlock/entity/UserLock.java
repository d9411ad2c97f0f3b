/*
 * Persists one login-lock record per user: a countdown of failed-login attempts left in the
 * current window, and when the lock was applied. Lombok generates the builder, accessors,
 * constructors, equals, hashCode and toString.
 */
package com.branovia.userlock.entity;

import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@Entity
@Table(name = "APPUSER_LOCK")
@SequenceGenerator(name = "APPUSER_LOCK_SEQ", allocationSize = 1)
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class UserLock extends BaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "APPUSER_LOCK_SEQ")
  private Long id;

  @Column(name = "APPUSER_ID")
  private Long userId;

  /**
   * Drops by one per failed login; a lock applied at 0 leaves it at -1.
   */
  @Column(name = "ATTEMPTS_LEFT")
  private Integer attemptsLeft;

  @Column(name = "CREATED_AT")
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdAt;

  /**
   * Null while failures are still being counted; set when the lock is applied.
   */
  @Column(name = "LOCKED_AT")
  @Temporal(TemporalType.TIMESTAMP)
  private Date lockedAt;
}

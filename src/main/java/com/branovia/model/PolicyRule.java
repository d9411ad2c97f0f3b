/*
 * Persists a policy rule that ties a saved filter to an agent package. It stores a status and type
 * as enum text, a comment, the creating user and time, and the last modifying user and time.
 * Priority is a non-null, unique number, so no two rules can share one. Equality and hash code
 * depend only on the generated id.
 */
package com.branovia.model;

import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "POLICY_RULE")
@SequenceGenerator(name = "POLICY_RULE_SEQ", allocationSize = 500)
public class PolicyRule extends BaseEntity {

	/**
	 * Serial version of the class.
	 */
	private static final long serialVersionUID = 470676631848325153L;

	@Id
	@GeneratedValue(generator = "POLICY_RULE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "SAVED_FILTER_ID")
	private SavedFilter savedFilter;

	@ManyToOne
	@JoinColumn(name = "AGENT_PACKAGE_ID")
	private AgentPackage agentPackage;

	@Column(name = "STATUS")
	@Enumerated(EnumType.STRING)
	private PolicyRuleStatus status;

	@Column(name = "COMMENT")
	private String comment;

	@Column(name = "CREATE_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	@ManyToOne
	@JoinColumn(name = "USER_ID")
	private AppUser createUser;

	/**
	 * Priority is a primitive long, so it defaults to 0 before it is set. The unique constraint
	 * means two new rules both left at 0 cannot be saved together.
	 */
	@Column(name = "PRIORITY", nullable = false, unique = true)
	private long priority;

	@Column(name = "TYPE", nullable = false, length = 32)
	@Enumerated(EnumType.STRING)
	private PolicyRuleType type;

	/**
	 * Modification date and user are non-nullable, so both must be set before the first persist,
	 * not only on later updates.
	 */
	@Column(name = "MODIFY_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifyDate;

	@ManyToOne
	@JoinColumn(name = "MODIFY_USER_ID", nullable = false)
	private AppUser modifyUser;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AgentPackage getAgentPackage() {
		return agentPackage;
	}

	public void setAgentPackage(AgentPackage agentPackage) {
		this.agentPackage = agentPackage;
	}

	public PolicyRuleStatus getStatus() {
		return status;
	}

	public void setStatus(PolicyRuleStatus status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public AppUser getCreateUser() {
		return createUser;
	}

	public void setCreateUser(AppUser createUser) {
		this.createUser = createUser;
	}

	public SavedFilter getSavedFilter() {
		return savedFilter;
	}

	public void setSavedFilter(SavedFilter savedFilter) {
		this.savedFilter = savedFilter;
	}

	/**
	 * The getter boxes the primitive and the setter unboxes its argument, so setPriority(null)
	 * throws a NullPointerException.
	 */
	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public AppUser getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(AppUser modifyUser) {
		this.modifyUser = modifyUser;
	}

	@Override
	public String toString() {
		// The saved filter, agent package and creating user must all be non-null here, or this
		// call throws a NullPointerException.
		return "PolicyRule [savedFilter]=" + savedFilter.getName() + ", agentPackage=" + agentPackage.getName()
				+ ", createUser=" + createUser.getUsername() + "]";
	}

	public PolicyRuleType getType() {
		return type;
	}

	public void setType(PolicyRuleType type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id gives 31 (31 * 1 + 0), matching equals, where two rules with null ids are
		// equal.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PolicyRule)) {
			return false;
		}
		PolicyRule other = (PolicyRule) obj;

		// Two unsaved rules, both with null ids, pass this check and are equal to each other.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}

		return true;
	}

}

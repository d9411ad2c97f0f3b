/*
 * JPA entity for an ACTIVITY row with a creator, a creation time, an optional ticket id and an
 * abort-on-failure flag. The agent tasks that reference it own the link through their activity
 * field and are exposed here as a list. A named bulk delete purges older activities whose tasks
 * are all finished, and toRestIdentifier gives a prefixed string id.
 */
package com.branovia.model;

import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "ACTIVITY")
@NamedQuery(
        name = "Activity.deleteById",
        query = Activity.DELETE_QUERY)
@DefaultUpperRecordsLimit(10000)
@SequenceGenerator(name = "ACTIVITY_SEQ", allocationSize = 500)
public class Activity extends BaseEntity implements RestIdentifiable {

    /**
     * Deletes every activity with id at or below :id, unless one of its tasks has a status other
     * than COMPLETED or FAILED. For ids 5, 7 and 9 with :id = 8, id 9 is out of range; 7 survives
     * if any task is in another status, while 5 with only finished tasks is deleted. As a bulk
     * JPQL delete it skips entity callbacks and does not update Activity instances already loaded.
     */
    static final String DELETE_QUERY = "DELETE FROM Activity AS act WHERE (act.id <= :id) AND (NOT EXISTS (SELECT task FROM AgentTask AS task where task.activity = act and (task.status != com.branovia.model.shared.AgentTaskStatus.COMPLETED and task.status != com.branovia.model.shared.AgentTaskStatus.FAILED)))";

    public static final String URL_SINGLE_TASK = "/tasks/{taskId}";

    /**
     * Joined to the numeric id in toRestIdentifier.
     */
    public static final String ACTIVITY_TASK_ID_PREFIX = "activity_";

    private static final long serialVersionUID = -2268870086857031006L;

    @Id
	@GeneratedValue(generator = "ACTIVITY_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "CREATE_USER_ID")
	private AppUser createUser;

	@Column(name = "CREATE_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	/**
	 * This is the inverse side: AgentTask.activity owns the foreign key, so adding to or replacing
	 * this list alone changes nothing in the database.
	 */
	@OneToMany(mappedBy = "activity")
	private List<AgentTask> tasks = new ArrayList<AgentTask>();

	@Column(name = "TICKET_ID")
	private String ticketId;

	/**
	 * Boxed, so null is possible and distinct from false.
	 */
	@Column(name = "ABORT_ON_FAILURE")
	private Boolean abortOnFailure;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AppUser getCreateUser() {
		return createUser;
	}

	public void setCreateUser(AppUser createUser) {
		this.createUser = createUser;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public List<AgentTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<AgentTask> tasks) {
		this.tasks = tasks;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public Boolean getAbortOnFailure() {
		return abortOnFailure;
	}

	public void setAbortOnFailure(Boolean abortOnFailure) {
		this.abortOnFailure = abortOnFailure;
	}

	@Override
	public String toRestIdentifier() {
		// With id 42 this yields activity_42. Before persist the id is null and the result is
		// activity_null.
		return ACTIVITY_TASK_ID_PREFIX + getId();
	}

}

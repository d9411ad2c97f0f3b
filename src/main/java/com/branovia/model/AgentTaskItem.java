/*
 * JPA entity for one unit of work inside an agent task, aimed at a single endpoint server. It
 * links the parent task, the server, an agent or agent package, dependee items and a verification
 * script, and keeps a status, a failure reason and create, start, end and start-until dates.
 * Setting the start date also records this item as the server's last task item, so that link is
 * only made if the server is set first. The machine identity is built from the stored machine id,
 * the vCenter and the server's core server id.
 */
package com.branovia.model;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.MachineId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The named query deletes only rows whose id is at most the bound and whose status is DONE, FAILED
 * or CANCELLED. For example, with a bound of 100, item 90 in any other status and item 101 in DONE
 * both stay.
 */
@Entity
@Table(name = "AGENT_TASK_ITEM")
@NamedQuery(name = "AgentTaskItem.deleteById", query = "delete from AgentTaskItem a where a.id <= :id and "
        + "(a.status = com.branovia.model.shared.AgentTaskItemStatus.DONE or a.status = com.branovia.model.shared.AgentTaskItemStatus.FAILED or a.status = com.branovia.model.shared.AgentTaskItemStatus.CANCELLED)")
@DefaultUpperRecordsLimit(80000)
@SequenceGenerator(name = "AGENT_TASK_ITEM_SEQ", allocationSize = 500)
public class AgentTaskItem extends BaseEntity {
    private static final long serialVersionUID = -6183662382993111411L;

    @Id
    @GeneratedValue(generator = "AGENT_TASK_ITEM_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "TASK_ID")
    private AgentTask task;

    @ManyToOne
    @JoinColumn(name = "VM_ID")
    private EndpointServer vm;

    /**
     * Read and written through getUuid/setUuid, and combined with vCenter and core server id in
     * getMachineId.
     */
    @Column(name = "MACHINE_ID")
    private String machineId;

    @Column(name = "VCENTER")
    private String vCenter;

    @Embedded
    private Agent agent;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private volatile AgentTaskItemStatus status;

    @Column(name = "ERROR_DATA")
    private String errorData;

    /**
     * The column is not nullable, so the default of 0 stands for "no priority set".
     */
    @Column(name = "PRIORITY", nullable = false)
    private long priority = 0;

    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Column(name = "START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;
    
    @Column(name = "START_UNTIL")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startUntil;
    

    @ManyToOne
    @JoinColumn(name = "AGENT_PACKAGE_ID")
    private AgentPackage agentPackage;

    /**
     * Unidirectional one-to-many with a join column, so the DEPENDENT_ID foreign key sits in the
     * dependee rows and points back at this item.
     */
    @OneToMany
    @JoinColumn(name = "DEPENDENT_ID")
    private List<AgentTaskItem> dependees;

	@Column(name = "HAD_INSTALLATIONS_BEFORE")
    private Boolean hadInstalationsBefore;
	
	@OneToOne
	@JoinColumn(name = "VERIFICATION_SCRIPT_ID")
	private VerificationScript verificationScript;
	
	@Column(name = "BACKEND_ID")
	private Long backendId;

	@Column(name = "FAILURE_REASON")
	@Enumerated(EnumType.STRING)
	private AgentTaskItemFailureReason failureReason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AgentTask getTask() {
        return task;
    }

    public void setTask(AgentTask task) {
        this.task = task;
    }

    /**
     * Returns the vm field; its setter is setVm.
     */
    public EndpointServer getEndpointServer() {
        return vm;
    }

    public void setVm(EndpointServer vm) {
        this.vm = vm;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public AgentTaskItemStatus getStatus() {
        return status;
    }

    public void setStatus(AgentTaskItemStatus status) {
        this.status = status;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Besides storing the date, this marks this item as the server's last task item. If the server
     * is still null, only the date is stored and no link is made.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        if (this.vm != null) {
            this.vm.setLastTaskItem(this);
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    
    public Date getStartUntil() {
        return startUntil;
    }

    public void setStartUntil(Date startUntil) {
        this.startUntil = startUntil;
    }    

    /**
     * Fills only the dates that are still null, using the same value for both. For example, with
     * start at 10:00 and no end, calling with 10:05 sets only the end. With both null, both become
     * 10:05, which gives a zero-length run.
     */
    public void updateStartEndDateIfNull(Date endDate) {
        if (this.endDate == null) {
            this.endDate = endDate;
        }

        if (this.startDate == null) {
            this.startDate = endDate;
        }
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    /**
     * Never returns null. A missing list is created and stored in the field, so items added to the
     * returned list stay on this entity.
     */
    public List<AgentTaskItem> getDependees() {
        if (this.dependees == null) {
            this.dependees = new ArrayList<AgentTaskItem>();
        }

        return this.dependees;
    }

    public void setDependees(List<AgentTaskItem> dependees) {
        this.dependees = dependees;
    }

    /**
     * The package is used only when the own agent is null or has both name and version empty. An
     * agent with a name but an empty version is kept as is. Without a package, the own agent is
     * returned unchanged, even if it is null or empty.
     */
    public Agent getItemAgent() {
        Agent result = this.agent;

        // In case this item not set with agent, yet the agentPackage is set,
        // retrieve the agent from the package. In case we cannot get from package
        // either, leave null (that might happen for a task that was not set with
        // specific agent of package infromation)
        if ((result == null || (Strings.isNullOrEmpty(result.getName()) && Strings.isNullOrEmpty(result.getVersion())))
                && this.agentPackage != null) {
            result = this.agentPackage.getAgent();
        }

        return result;
    }

    public String getUuid() {
        return this.machineId;
    }

    public void setUuid(String machineId) {
        this.machineId = machineId;
    }

    public String getVCenter() {
        return vCenter;
    }

    public void setVCenter(String center) {
        this.vCenter = center;
    }

    /**
     * When the server is null, this returns a placeholder text instead of null. That text then
     * also flows into getMachineId and toString.
     */
    public String getCoreServerId() {
        return this.vm != null ? vm.getCoreServerId() : "not set (VM is null)";
    }
    
    public Boolean getHadInstalationsBefore() {
		return hadInstalationsBefore;
	}

	public void setHadInstalationsBefore(Boolean hadInstalationsBefore) {
		this.hadInstalationsBefore = hadInstalationsBefore;
	}


	/**
	 * Uses getCoreServerId, so an item without a server gets the placeholder text as its core
	 * server part.
	 */
	public MachineId getMachineId() {
    	return MachineId.create(this.machineId, this.vCenter, getCoreServerId());
    }

	public VerificationScript getVerificationScript() {
		return verificationScript;
	}

	public void setVerificationScript(VerificationScript verificationScript) {
		this.verificationScript = verificationScript;
	}
	
	public Long getBackendId() {
		return backendId;
	}

	public void setBackendId(Long backendId) {
		this.backendId = backendId;
	}

	public AgentTaskItemFailureReason getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(AgentTaskItemFailureReason failureReason) {
		this.failureReason = failureReason;
	}

    /**
     * Reads through task and its action, so a null task or a null action ends in a
     * NullPointerException.
     */
    public boolean isDoOnlyOnDependeeSuccess() {
        return this.task.getAction().isDoOnlyOnDependeeSuccess();
    }

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	/**
	 * Embeds the task's and server's own toString output, so their text shapes this output.
	 */
	@Override
    public String toString() {
        return "AgentTaskItem [id=" + id + ", task=" + task + ", vm=" + vm + ", coreServerId=" + getCoreServerId() + ", agent=" + agent
                + ", agentPackage=" + agentPackage + "]";
    }


}

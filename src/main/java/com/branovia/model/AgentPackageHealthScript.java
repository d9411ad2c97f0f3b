/*
 * JPA entity linking one AgentPackage to one HealthScript, with an interval and a start delay
 * stored as int columns. Its agentPackage field owns the link that AgentPackage lists through
 * mappedBy. Equality and hash code depend only on id.
 */
package com.branovia.model;

import com.branovia.model.shared.rest.RestIdentifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AGENT_PACKAGE_HEALTH_TEST_SCRIPT")
@SequenceGenerator(name = "AGENT_PACKAGE_HEALTH_TEST_SCRIPT_SEQ", allocationSize = 500)
public class AgentPackageHealthScript  extends BaseEntity implements RestIdentifiable  {

    @Id
    @GeneratedValue(generator = "AGENT_PACKAGE_HEALTH_TEST_SCRIPT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Primitive int, so an unset interval is stored as 0. It is read and written through
     * getHealthTestScriptInterval and setHealthTestScriptInterval.
     */
    @Column(name = "DEFAULT_INTERVAL")
    private int healthScriptInterval;
    
    /**
     * Also a primitive int that defaults to 0 when never set.
     */
    @Column(name = "HEALTH_SCRIPT_START_DELAY")
    private int healthScriptStartDelay;

    @ManyToOne
    @JoinColumn(name = "AGENT_PACKAGE_ID")
    private AgentPackage agentPackage;

    @ManyToOne
    @JoinColumn(name = "HEALTH_TEST_SCRIPT_ID")
    private HealthScript healthTestScript;
    
    @Override
    public String toRestIdentifier() {
        return "" + getId();
    }

	public AgentPackage getAgentPackage() {
		return agentPackage;
	}

	public void setAgentPackage(AgentPackage agentPackage) {
		this.agentPackage = agentPackage;
	}

	public HealthScript getHealthTestScript() {
		return healthTestScript;
	}

	public void setHealthTestScript(HealthScript healthScript) {
		this.healthTestScript = healthScript;
	}

	public int getHealthTestScriptInterval() {
		return healthScriptInterval;
	}

	public void setHealthTestScriptInterval(int healthScriptInterval) {
		this.healthScriptInterval = healthScriptInterval;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
    public Long getId() {
        return id;
    }

	public int getHealthScriptStartDelay() {
		return healthScriptStartDelay;
	}

	public void setHealthScriptStartDelay(int healthScriptStartDelay) {
		this.healthScriptStartDelay = healthScriptStartDelay;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Id 5 gives 31 * 1 + 5 = 36, and a null id gives 31, which agrees with equals treating
		// null ids alike.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclass instances, as long as the ids match.
		if (!(obj instanceof AgentPackageHealthScript))
			return false;
		AgentPackageHealthScript other = (AgentPackageHealthScript) obj;
		// Two instances whose ids are both null are equal, so several unsaved links count as one
		// in a set until they receive ids.
		if (id == null)
			return other.id == null;
		else
			return id.equals(other.id);
	}
	
  
}

/*
 * Maps one row of the BACKENDS table: a uniquely named backend tied to an endpoint server, the
 * plugin it runs with and the user who created it, plus arguments held in a SecureString, a
 * discovery timestamp and an optional task item. Every setter returns the same instance, so a
 * backend can be built in one chained expression before it is persisted. The name and the three
 * ManyToOne links are mapped as non-null columns, so persisting a backend without them fails at
 * the database.
 */
package com.branovia.core.backends.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "BACKENDS")
@SequenceGenerator(name = "BACKENDS_SEQ", allocationSize = 500)
public class Backend extends BaseEntity {
    private static final long serialVersionUID = 8872959979981297801L;

    @Id
    @GeneratedValue(generator = "BACKENDS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Unique across all backends, so inserting or renaming to an existing name fails at the
     * database.
     */
    @Column(name = "NAME", nullable = false, unique = true, length = 255)
    private String name;

    @ManyToOne
    @JoinColumn(name = "ENDPOINTSERVER_ID", nullable = false)
    private EndpointServer endpointServer;

    @ManyToOne
    @JoinColumn(name = "PLUGIN_ID", nullable = false)
    private BackendPlugin plugin;

    @ManyToOne
    @JoinColumn(name = "USER_ID", nullable = false)
    private AppUser createdBy;

    /**
     * The embedded SecureString's encryptedContent field is stored in the ARGUMENTS column, capped
     * at 4000 characters, so longer encrypted content will not fit.
     */
    @Embedded
    @AttributeOverrides(
            @AttributeOverride(name = "encryptedContent", column = @Column(name = "ARGUMENTS", length = 4000))
    )
    private SecureString arguments;

    @Column(name = "DISCOVERY_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date discoveryDate;

    /**
     * Optional link: unlike the three ManyToOne join columns above, this join column is nullable.
     */
    @OneToOne
    @JoinColumn(name = "TASK_ITEM_ID")
    private AgentTaskItem taskItem;

    public Long getId() {
        return id;
    }

    public Backend setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Backend setName(String name) {
        this.name = name;
        return this;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public Backend setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
        return this;
    }

    public BackendPlugin getPlugin() {
        return plugin;
    }

    public Backend setPlugin(BackendPlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public Backend setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public SecureString getArguments() {
        return arguments;
    }

    public Backend setArguments(SecureString arguments) {
        this.arguments = arguments;
        return this;
    }

    public Date getDiscoveryDate() {
        return discoveryDate;
    }

    public Backend setDiscoveryDate(Date discoveryDate) {
        this.discoveryDate = discoveryDate;
        return this;
    }

    public AgentTaskItem getTaskItem() {
        return taskItem;
    }

    public Backend setTaskItem(AgentTaskItem taskItem) {
        this.taskItem = taskItem;
        return this;
    }
}

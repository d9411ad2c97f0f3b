/*
 * Maps one row of BACKEND_PLUGINS: a named plugin with an embedded descriptor, an optional
 * environment definition, required image and origin payloads stored as large objects, and the
 * executable it belongs to. Setters return the instance for chaining, and this class has no id
 * setter, so the id comes from the sequence generator when the row is persisted. Equality and hash
 * code depend only on the name and the descriptor.
 */
package com.branovia.core.backends.entities;

import com.branovia.core.executables.entities.Executable;
import com.branovia.model.BaseEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;

@Entity
@Table(name = "BACKEND_PLUGINS")
@SequenceGenerator(name = "BACKEND_PLUGINS_SEQ", allocationSize = 500)
public class BackendPlugin extends BaseEntity {
    @Id
    @GeneratedValue(generator = "BACKEND_PLUGINS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME", nullable = false, length = 255)
    public String name;

    @Embedded
    private BackendPluginDescriptor descriptor;

    @Column(name = "ENV_DEFINITION", length = 4000)
    private String envDefinition;

    /**
     * getImage and setImage hand the array over as-is, so changing it in place changes the entity;
     * the same holds for origin.
     */
    @Lob
    @Column(name = "IMAGE", nullable = false)
    private byte[] image;

    @ManyToOne
    @JoinColumn(name = "EXECUTABLE_ID", nullable = false)
    private Executable executable;

    @Lob
    @Column(name = "ORIGIN", nullable = false)
    private byte[] origin;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BackendPlugin setName(String name) {
        this.name = name;
        return this;
    }

    public BackendPluginDescriptor getDescriptor() {
        return descriptor;
    }

    public BackendPlugin setDescriptor(BackendPluginDescriptor descriptor) {
        this.descriptor = descriptor;
        return this;
    }

    public String getEnvDefinition() {
        return envDefinition;
    }

    public BackendPlugin setEnvDefinition(String envDefinition) {
        this.envDefinition = envDefinition;
        return this;
    }

    public byte[] getImage() {
        return image;
    }

    public BackendPlugin setImage(byte[] image) {
        this.image = image;
        return this;
    }

    public Executable getExecutable() {
        return executable;
    }

    public BackendPlugin setExecutable(Executable executable) {
        this.executable = executable;
        return this;
    }

    public byte[] getOrigin() {
        return origin;
    }

    public BackendPlugin setOrigin(byte[] origin) {
        this.origin = origin;
        return this;
    }

    /**
     * Two plugins are equal when name and descriptor match, even with different ids, images or
     * executables; since descriptor equality skips category, category does not count here either.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BackendPlugin)) return false;
        BackendPlugin that = (BackendPlugin) o;
        return new EqualsBuilder().append(name, that.name).append(descriptor, that.descriptor).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal plugins share a hash; a null name or
        // descriptor hashes without error.
        return Objects.hash(name, descriptor);
    }
}

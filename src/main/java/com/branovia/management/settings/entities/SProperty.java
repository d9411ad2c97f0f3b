/*
 * A JPA entity for one stored setting in the SETTINGS_PROPERTY table, made of a SettingsKeys key,
 * its value as text and a linked AppUser. Each setter returns the entity itself, so a row can be
 * built in one chained expression.
 */
package com.branovia.management.settings.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.shared.SettingsKeys;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "SETTINGS_PROPERTY")
@SequenceGenerator(name = "SETTINGS_PROPERTY_SEQ", allocationSize = 500)
public class SProperty extends BaseEntity {
	private static final long serialVersionUID = 5737891318706087650L;

	@Id
	@GeneratedValue(generator = "SETTINGS_PROPERTY_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * Stored by constant name, so renaming a SettingsKeys constant leaves existing rows
	 * unreadable, while reordering constants does not.
	 */
	@Column(name = "KEY")
	@Enumerated(value = EnumType.STRING)
	private SettingsKeys key;

	@Column(name = "VALUE")
	private String value;

	/**
	 * Lazy loading means getUser may return a proxy that needs an open persistence context before
	 * it is read.
	 */
	@JoinColumn(name = "USER_ID")
	@OneToOne(fetch = FetchType.LAZY)
	private AppUser user;

	public Long getId() {
		return id;
	}

    public SettingsKeys getKey() {
        return key;
    }
    
    public SProperty setKey(SettingsKeys key) {
        this.key = key;
        return this;
    }
    
    public String getValue() {
        return value;
    }
    
    public SProperty setValue(String value) {
        this.value = value;
        return this;
    }

    public AppUser getUser() {
        return user;
    }

    public SProperty setUser(AppUser user) {
        this.user = user;
        return this;
    }
    
}

/*
 * Persists a certificate as a name plus binary content in its own table, with both columns
 * required and unchangeable after insert. The byte array is copied on the way in and on the way
 * out, so no caller ever shares the stored array with the entity.
 */
package com.branovia.management.discovery.azure.asm.entities;

import com.branovia.model.BaseEntity;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "AZURE_CERTIFICATES")
@SequenceGenerator(name = "AZURE_CERTIFICATES_SEQ", allocationSize = 500)
public class AzureCertificate extends BaseEntity {
	private static final long serialVersionUID = -6169733297315842805L;

	@Id
	@GeneratedValue(generator = "AZURE_CERTIFICATES_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;
	
	@Column(name = "NAME", nullable = false, updatable = false, length = 255)
	private String name;
	
	@Lob
	@Column(name = "CONTENT", nullable = false, updatable = false)
	@Type(type = "org.hibernate.type.BinaryType")
	private byte[] content;
	
	// Required by Hibernate
	private AzureCertificate() {
	}

	public AzureCertificate(String name, byte[] content) {
		this.name = name;
		// The copy makes a null content fail here with a NullPointerException, before anything
		// reaches the database.
		this.content = Arrays.copyOf(content, content.length);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return Arrays.copyOf(content, content.length);
	}
}

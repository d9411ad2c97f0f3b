/*
 * Maps a row of the OS table to a JPA entity holding a sequence-generated id and a unique
 * operating system name.
 */
package com.branovia.management.os.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "OS")
@SequenceGenerator(name = "OS_SEQ", allocationSize = 500)
public class Os extends BaseEntity{

	private static final long serialVersionUID = 9082898956588423973L;
	
	@Id
	@GeneratedValue(generator = "OS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;
    
    /**
     * Stored as the constant's text, so renaming an OsName constant breaks reading older rows; new
     * objects default to UNKNOWN.
     */
    @Column(name = "NAME", length = 63, nullable = false, unique = true)
	@Enumerated(EnumType.STRING)
    private OsName name = OsName.UNKNOWN;

	public Long getId() {
        return id;
    }

    public void setName(OsName name) {
    	this.name = name;
    }

    public OsName getName() {
        return name;
    }

}

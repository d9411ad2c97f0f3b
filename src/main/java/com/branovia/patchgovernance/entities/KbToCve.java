/*
 * Records one pairing of a KB article string with a CVE string in KB_TO_CVE. Equality and hashing
 * use only the two strings, so two instances compare by content whether or not an id has been
 * assigned.
 */
package com.branovia.patchgovernance.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table( name = "KB_TO_CVE" )
@SequenceGenerator( name = "KB_TO_CVE_SEQ", allocationSize = 1 )
public class KbToCve
{
    /**
     * The sequence allocates one value at a time, so each insert draws a new value from
     * KB_TO_CVE_SEQ.
     */
    @Id
    @GeneratedValue( generator = "KB_TO_CVE_SEQ", strategy = GenerationType.SEQUENCE )
    private Long id;

    @Column(name="KB_ARTICLE" )
    private String kbArticle;

    @Column( name="CVE" )
    private String cve;

    public KbToCve( String kbArticle, String cve )
    {
        this.kbArticle = kbArticle;
        this.cve = cve;
    }

    /**
     * The sum of the two string hashes, so swapping article and CVE gives the same hash; equals
     * still tells the two apart.
     */
    @Override
    public int hashCode() {
        return cve.hashCode()+kbArticle.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KbToCve)
        {
            final KbToCve other = (KbToCve)obj;
            return cve.equals(other.cve) && kbArticle.equals(other.kbArticle);
        }

        return false;
    }

    public Long getId()
    {
        return id;
    }

    public String getKbArticle()
    {
        return kbArticle;
    }

    public String getCve()
    {
        return cve;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public void setKbArticle(final String kbArticle)
    {
        this.kbArticle = kbArticle;
    }

    public void setCve(final String cve)
    {
        this.cve = cve;
    }

    public KbToCve(final Long id, final String kbArticle, final String cve)
    {
        this.id = id;
        this.kbArticle = kbArticle;
        this.cve = cve;
    }


    /**
     * The no-argument constructor is the one JPA uses when it loads rows.
     */
    public KbToCve()
    {
    }

}

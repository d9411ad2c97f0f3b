/*
 * JPA entity for the COUNTER table, whose single column is its primary key, one whole-number value
 * per row.
 */
package com.branovia.metering.data;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "COUNTER")
public class Counter {
    @Id
    Long counter;

    public Long getCounter() {
        return counter;
    }

    public void setCounter(Long counter) {
        this.counter = counter;
    }
}

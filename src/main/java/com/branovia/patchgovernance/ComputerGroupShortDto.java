/*
 * Carries a computer group's id and name. The setters return this so calls can be chained, for
 * example new ComputerGroupShortDto().setId(5L).setName("Servers").
 */
package com.branovia.patchgovernance;

/**
 * Id and name of a computer group.
 */
public class ComputerGroupShortDto {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public ComputerGroupShortDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ComputerGroupShortDto setName(String name) {
        this.name = name;
        return this;
    }
}

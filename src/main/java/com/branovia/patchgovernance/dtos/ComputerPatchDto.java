/*
 * Carries one patch of a computer: its id, name and status. The status is kept as plain text
 * rather than an enum, so any string is accepted and nothing here checks it.
 */
package com.branovia.patchgovernance.dtos;

/**
 * One patch of a computer in ComputerPatchesDto.
 */
public class ComputerPatchDto {

    /**
     * Boxed Long, so the id stays null until it is set.
     */
    private Long id;
    private String name;
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

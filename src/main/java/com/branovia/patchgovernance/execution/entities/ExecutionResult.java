/*
 * Embeddable outcome of an execution, stored in the owning entity's table as RESULT_STATUS and
 * RESULT_MESSAGE columns. The setters return this so calls can be chained.
 */
package com.branovia.patchgovernance.execution.entities;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

@Embeddable
public class ExecutionResult {

    /**
     * Stored by constant name, so renaming a ResultStatus value breaks the mapping of rows already
     * saved.
     */
    @Column(name = "RESULT_STATUS")
    @Enumerated(EnumType.STRING)
    private ResultStatus status;

    /**
     * Transient, so the token lives only in memory and is null on any instance loaded from the
     * database.
     */
    @Transient
    private String token;

    @Column(name = "RESULT_MESSAGE")
    private String message;

    public ResultStatus getStatus() {
        return status;
    }

    public ExecutionResult setStatus(ResultStatus status) {
        this.status = status;
        return this;
    }

    public String getToken() {
        return token;
    }

    public ExecutionResult setToken(String token) {
        this.token = token;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ExecutionResult setMessage(String message) {
        this.message = message;
        return this;
    }
}

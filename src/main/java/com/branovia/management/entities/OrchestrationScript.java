package com.branovia.management.entities;

import com.branovia.model.BaseScript;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An orchestration script a configuration package runs; name, file name and content come from
 * BaseScript.
 */
@Entity
@Table(name = "ORCHESTRATION_SCRIPT")
public class OrchestrationScript extends BaseScript {

    private static final long serialVersionUID = -2958154466806779155L;
}

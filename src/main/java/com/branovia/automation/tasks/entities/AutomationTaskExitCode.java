/*
 * Stores one exit-code rule of a task: which script exit code it refers to and the action to take
 * after execution. Lombok generates the constructors, builder, getters and setters.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * allocationSize 1 makes each new id a separate sequence fetch, unlike the 500-id blocks the other
 * entities here allocate.
 */
@Entity
@Table(name = "AUTOMATION_TASK_EXIT_CODE")
@SequenceGenerator(name = "AUTOMATION_TASK_EXIT_CODE_SEQ", allocationSize = 1)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AutomationTaskExitCode extends BaseEntity {
	@Id
	@GeneratedValue(generator = "AUTOMATION_TASK_EXIT_CODE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * TASK_ID is also the join column of AutomationTask.exitCodes, so this field holds the owning
	 * task's id.
	 */
	@Column(name="TASK_ID")
	private Long taskId;

	@OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SCRIPT_EXIT_CODE_ID")
	private AutomationScriptExitCode scriptExitCode;

	@Column(name="ACTION")
	@Enumerated(EnumType.STRING)
	private TaskPostExecutionAction action;
}

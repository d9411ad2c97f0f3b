/*
 * Keeps per-task-item data in memory, keyed by id: a data file, parameter values and a remediation
 * plan id. An entry is dropped when an AgentTaskItemFinishedEvent arrives for its item. Entries
 * live only in this bean's map, so they are lost on restart. An entry put after its item's finish
 * event stays until remove is called.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.core.activities.AgentTaskItemFinishedEvent;
import com.branovia.model.AgentTaskItem;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class TransientDataMap implements ApplicationListener<AgentTaskItemFinishedEvent> {
    private final Logger log = LoggerFactory.getLogger(getClass());

	private final ConcurrentHashMap<Long, TransientData> dataMap = new ConcurrentHashMap<>();
	
	/**
	 * The setters return this so one TransientData can be filled in a single chained expression.
	 */
	static class TransientData {
		DataFile dataFile;
		List<AutomationTaskParameterValue> values;
		Long remediationPlanId;
		
		public TransientData setDataFile(DataFile file) {
			this.dataFile = file;
			return this;
		}
		
		public TransientData setValues(List<AutomationTaskParameterValue> list) {
			this.values = list;
			return this;
		}
		
		public TransientData setRemediationPlanId(Long remediationPlanId) {
			this.remediationPlanId = remediationPlanId;
			return this;
		}
	}

	public TransientData get(Long taskItemId) {
		return dataMap.get(taskItemId);
	}

	/**
	 * A put replaces any entry with the same id. ConcurrentHashMap rejects a null id or value with
	 * a NullPointerException.
	 */
	public void put(Long id, TransientData transientData) {
		dataMap.put(id, transientData);
	}

	public void remove(Long id) {
		dataMap.remove(id);
	}



	@Override
	public void onApplicationEvent(AgentTaskItemFinishedEvent event) {

		AgentTaskItem agentTaskItem = event.getAgentTaskItem();
		log.debug("Removing AgentTaskItem: {}", agentTaskItem);

		// Removing an id with no entry does nothing.
		dataMap.remove(agentTaskItem.getId());
	}
}

/*
 * Holds three collections returned together: updated computers, computers from an active workflow,
 * and computer groups. It has plain getters and setters only.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ComputerGroup;

import java.util.List;
import java.util.Set;

public class UpdatePgComputerGroupResult {
        /**
         * No field is initialized, so each getter returns null until its setter is called.
         */
        private Set<PgComputer> updated;
        private List<PgComputer> fromActiveWorkflow;
        private Set<ComputerGroup> computerGroup;

        public Set<PgComputer> getUpdated() {
            return updated;
        }

        public void setUpdated(Set<PgComputer> updated) {
            this.updated = updated;
        }

        public List<PgComputer> getFromActiveWorkflow() {
            return fromActiveWorkflow;
        }

        public void setFromActiveWorkflow(List<PgComputer> fromActiveWorkflow) {
            this.fromActiveWorkflow = fromActiveWorkflow;
        }

        public Set<ComputerGroup> getComputerGroup() {
            return computerGroup;
        }

        public void setComputerGroup(Set<ComputerGroup> computerGroup) {
            this.computerGroup = computerGroup;
        }
    }

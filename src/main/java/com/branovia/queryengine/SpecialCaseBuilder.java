package com.branovia.queryengine;

import com.branovia.model.shared.AgentTaskAction;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;

public class SpecialCaseBuilder {
    /**
     * Creates more complex CriteriaBuilder expression if required
     * (for instance, serverCompliance logic is much more complex).
     * Returns null when no special expression applies.
     */
    protected static Expression<Object> createSpecialExpression(CriteriaBuilder builder,
        Expression<?> fieldExpr, String jpaFieldName,
        QueryBuilderData<?, ?> localData, boolean isDesc) {

        // The value is installed / (installed + failed + notInstalled), which lies from 0 to 1.
        // For example, counts 3, 1, 0 give 0.75.
        if ("serverCompliance".equals(jpaFieldName)) {
            // complex field: compliance is calculated from the installed, failed and not installed counts
            Path installedCount = localData.resolveFieldPath(localData.getLocalRoot(), "installedCount");
            Path failedCount = localData.resolveFieldPath(localData.getLocalRoot(), "failedCount");
            Path notInstalledCount = localData.resolveFieldPath(localData.getLocalRoot(), "notInstalledCount");

            // installedCount is multiplied by 1.0 so that the division is not an integer division
            if (isDesc) {     // entries with all counts zero are sorted as -2
                // With all counts zero, -2 is below every ratio, so these rows come last in
                // descending order. Installed equal to 0 returns 0 directly, so the division never
                // sees a zero denominator.
                return builder.selectCase().when(
                        builder.and(builder.equal(installedCount, 0),
                                builder.equal(failedCount, 0),
                                builder.equal(notInstalledCount, 0)), -2)
                        .when(builder.equal(installedCount, 0), 0)
                        .otherwise(builder.quot(
                                builder.prod(installedCount, 1.0),
                                builder.sum(installedCount, builder.sum(failedCount, notInstalledCount))));
            } else {      // entries with all counts zero are sorted as 2
                // With all counts zero, 2 is above every ratio, so these rows come last in
                // ascending order as well.
                return builder.selectCase().when(
                        builder.and(builder.equal(installedCount, 0),
                                builder.equal(failedCount, 0),
                                builder.equal(notInstalledCount, 0)), 2)
                        .when(builder.equal(installedCount, 0), 0)
                        .otherwise(builder.quot(builder.prod(installedCount, 1.0), builder.sum(installedCount, builder.sum(failedCount, notInstalledCount))));
            }

        } else if (isDesc && "computer.endpointServer.hardwareState.machineStartTime".equals(jpaFieldName)) {
            // descending order by machine start time puts NULL values last:
            // order by case when start_time is null then -1 else start_time end DESC
            Path machineStartTime = localData.resolveFieldPath(
                    localData.getLocalRoot(),
                    "computer.endpointServer.hardwareState.machineStartTime");
            return builder.selectCase().when(builder.isNull(machineStartTime), -1).otherwise(machineStartTime);
         } else if ("ignoredNotInstalledCountRP".equals(jpaFieldName)) {
            //artificial column with the sum of 'installedCount' and 'ignoredNotInstalledCount'
            Path installedCount = localData.resolveFieldPath(localData.getLocalRoot(), "installedCount");
            Path ignoredNotInstalledCount = localData.resolveFieldPath(localData.getLocalRoot(), "ignoredNotInstalledCount");
            // For example, installedCount 4 and ignoredNotInstalledCount 2 sort as 6.
            return builder.sum(installedCount, ignoredNotInstalledCount);
        } else if (AgentTaskAction.class.equals(fieldExpr.getJavaType())) {
            // prioritized ordering of task actions

            @SuppressWarnings("unchecked")
            Expression<String> strFieldExp = (Expression<String>) fieldExpr;

            // Matching is on the constant's name string, so renaming an AgentTaskAction constant
            // drops it to 16. Actions not listed here all share rank 16 and sort after the listed
            // ones in ascending order.
            return builder.selectCase(strFieldExp)
                    .when(AgentTaskAction.DEREGISTER.name(),1)
                    .when(AgentTaskAction.INSTALL_VLINK.name(),2)
                    .when(AgentTaskAction.SET_GROUPS.name(),3)
                    .when(AgentTaskAction.NONE.name(),4)
                    .when(AgentTaskAction.RECONFIGURE_VLINK.name(),5)
                    .when(AgentTaskAction.UPDATE_STATE.name(),6)
                    .when(AgentTaskAction.REGISTER.name(),7)
                    .when(AgentTaskAction.REMOVE.name(),8)
                    .when(AgentTaskAction.REMOVE_SERVER.name(),9)
                    .when(AgentTaskAction.REMOVE_VLINK.name(),10)
                    .when(AgentTaskAction.RUN_SCRIPT.name(),11)
                    .when(AgentTaskAction.START.name(),12)
                    .when(AgentTaskAction.STOP.name(),13)
                    .when(AgentTaskAction.UPGRADE_LOADER.name(),14)
                    .when(AgentTaskAction.UPGRADE_VLINK.name(),15)
                    .otherwise(16);
        }

        return null;
    }
}

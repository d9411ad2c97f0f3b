/*
 * Orders agent packages by revision, comparing the integer left after removing every "0." from
 * each revision string, so "0.9" (9) sorts before "0.12" (12).
 */
package com.branovia.core.agentpackages.comparators;

import com.branovia.model.AgentPackage;

import java.util.Comparator;

public class AgentPackageRevisionComparator implements Comparator<AgentPackage> {

    @Override
    public int compare(AgentPackage o1, AgentPackage o2) {
        int revision1 = extractRevision(o1.getRevision());
        int revision2 = extractRevision(o2.getRevision());

        return Integer.compare(revision1, revision2);
    }

    private int extractRevision(String revision){
        return Integer.parseInt(revision.replace("0.",""));
    }
}

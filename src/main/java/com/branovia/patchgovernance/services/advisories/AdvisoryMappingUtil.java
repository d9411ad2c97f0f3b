/*
 * Declares helpers that match endpoint packages against patches for a computer. They set a
 * ComputerPackage's compliance status, keep the highest version among endpoint packages, pick a
 * child OsName and compare version strings. They also collect the update ids relevant to a
 * PatchInstallationDto and load packages by name.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"checkstyle:HiddenFieldCheck", "checkstyle:OperatorWrap"})
public interface AdvisoryMappingUtil {
    // The QuadPredicate lets the caller supply the rule that matches a computer, a patch, a
    // package and a string. The two maps give package lookups by name, the second one grouped per
    // OsName.
    ComputerPackage setComplianceStatus(final PgComputer computer,
                                        final EndpointPackageDto endpointPackage,
                                        final Map<String, ComputerUpdateStatus> updateStatusMapByUid,
                                        final QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> patchPattern,
                                        final Map<String, List<ComputerPackage>> packagesMap,
                                        final Map<OsName, Map<String, List<ComputerPackage>>> packagesMapMap
    );

    Collection<EndpointPackageDto> calculateHighestVersion(final Collection<EndpointPackageDto> endpointPackages);

    OsName selectChildOs(OsName best, String name);

    String getOsMajorVersion(String osVersion);

    int compareVersions(final String bestVersion, final String newVersion);

    // osVersion is passed in because the comparison also depends on the computer's OS version, not
    // only the two packages.
    int compare(final ComputerPackage currentPackage, final EndpointPackageDto newPackage, String osVersion);

    Set<Long> getInstallationRelevantUpdateIdSet(final PatchInstallationDto installation, final Collection<ComputerUpdateStatus> computerPatchStatuses);

    Map<String, List<ComputerPackage>> getPackagesByNameForNullOs(List<String> packageNames);
}

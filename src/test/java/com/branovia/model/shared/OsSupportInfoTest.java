/*
 * A plain unit test with no Spring context. It builds OsSupportInfo entries and OsInfo endpoints
 * and checks isSupported by family, architecture and OS name, plus the handling of a null name
 * list and how OsName renders as text.
 */
package com.branovia.model.shared;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Which endpoints an agent's platform entry supports, and how OS names read. */
class OsSupportInfoTest {

    /**
     * With no names given, Arrays.asList yields an empty list.
     */
    private static OsSupportInfo entry(OsFamily family, OsArchitecture architecture, OsName... names) {
        OsSupportInfo info = new OsSupportInfo();
        info.setFamily(family);
        info.setArchitecture(architecture);
        info.setSupportedOses(Arrays.asList(names));
        return info;
    }

    private static OsInfo os(OsFamily family, OsArchitecture architecture, OsName name) {
        return new OsInfo().setFamily(family).setArchitecture(architecture).setName(name);
    }

    @Test
    void windowsGenericNameAdmitsEveryVersionOnTheSameArchitecture() {
        // An x64 entry: the assertions reject x32, unknown architecture and another family, even
        // though the generic name admits every Windows version.
        OsSupportInfo windows = entry(OsFamily.WINDOWS, OsArchitecture.x64, OsName.ALL_WINDOWS);

        assertThat(windows.isSupported(os(OsFamily.WINDOWS, OsArchitecture.x64, OsName.WINDOWS_10))).isTrue();
        assertThat(windows.isSupported(os(OsFamily.WINDOWS, OsArchitecture.x32, OsName.WINDOWS_10))).isFalse();
        assertThat(windows.isSupported(os(OsFamily.WINDOWS, OsArchitecture.UNKNOWN, OsName.WINDOWS_10))).isFalse();
        assertThat(windows.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_UBUNTU_22_X))).isFalse();
        // an endpoint of unknown version is supported by an entry of its own family
        assertThat(windows.isSupported(os(OsFamily.WINDOWS, OsArchitecture.x64, OsName.UNKNOWN))).isTrue();
    }

    @Test
    void linuxDistroRulesFollowTheListedNames() {
        // An entry with architecture ALL; the generic LINUX_SUSE name admits SUSE 15.4 but not
        // Ubuntu.
        OsSupportInfo suse = entry(OsFamily.LINUX, OsArchitecture.ALL, OsName.LINUX_SUSE);
        assertThat(suse.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_SUSE_15_4))).isTrue();
        assertThat(suse.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_UBUNTU_22_X))).isFalse();

        OsSupportInfo ubuntu22 = entry(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_UBUNTU_22_X);
        assertThat(ubuntu22.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_UBUNTU_22_X))).isTrue();
        // A versioned name admits only that version: 22.x passes, 20.x does not.
        assertThat(ubuntu22.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_UBUNTU_20_X))).isFalse();

        // Oracle Linux: only the generic name, 7.x and 8.x pass, even when 9.x is listed
        OsSupportInfo oracle = entry(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_ORACLE_9_X, OsName.LINUX_ORACLE_7_X);
        assertThat(oracle.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_ORACLE_7_X))).isTrue();
        assertThat(oracle.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_ORACLE_9_X))).isFalse();
    }

    @Test
    void anEntryWithoutNamesSupportsNoVersionAndUnknownFamiliesNothing() {
        OsSupportInfo none = entry(OsFamily.LINUX, OsArchitecture.ALL);
        // A null list reads back as an empty list, and an empty list admits no version.
        none.setSupportedOses(null);
        assertThat(none.getSupportedOses()).isEqualTo(Collections.emptyList());
        assertThat(none.isSupported(os(OsFamily.LINUX, OsArchitecture.x64, OsName.LINUX_CENTOS_7_X))).isFalse();
        // A family of UNKNOWN admits nothing, even with the generic Windows name listed.
        assertThat(entry(OsFamily.UNKNOWN, OsArchitecture.ALL, OsName.ALL_WINDOWS)
                .isSupported(os(OsFamily.UNKNOWN, OsArchitecture.x64, OsName.WINDOWS_10))).isFalse();
    }

    @Test
    void osNamesReadAsWords() {
        // Underscores read as spaces, the words after the first are lower case, and a trailing _X
        // reads as ".x"; WINDOWS_8_1 shows that the underscore between digits stays a space.
        assertThat(OsName.LINUX_CENTOS_7_X.toString()).isEqualTo("Linux centos 7.x");
        assertThat(OsName.WINDOWS_8_1.toString()).isEqualTo("Windows 8 1");
    }
}

/*
 * Jackson data holder for the mapping JSON, with three objects, "family", "architecture" and "os",
 * each mapping regex strings to enum constant names.
 */
package com.branovia.os;

import java.util.Map;

public final class OsMapping {

    private Map<String, OsFamily> family;
    private Map<String, OsArchitecture> architecture;
    /**
     * A key missing from the JSON leaves its field null, and the normalizer then treats that
     * section as empty.
     */
    private Map<String, OsName> os;

    public Map<String, OsFamily> getFamily() {
        return family;
    }

    public void setFamily(Map<String, OsFamily> family) {
        this.family = family;
    }

    public Map<String, OsArchitecture> getArchitecture() {
        return architecture;
    }

    public void setArchitecture(Map<String, OsArchitecture> architecture) {
        this.architecture = architecture;
    }

    public Map<String, OsName> getOs() {
        return os;
    }

    public void setOs(Map<String, OsName> os) {
        this.os = os;
    }

}

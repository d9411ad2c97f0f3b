/*
 * Describes each known OS family by its check-family name. Each constant holds regexes that pull
 * an advisory id out of a plugin name, regexes that find the OS and major version inside a CPE
 * string, and an optional service-pack regex. The constructor compiles all of these regexes when
 * the enum is initialised. Per-family switches split OS versions out of advisory titles and build
 * an OsName by putting a version into a template name. getOSByCPE walks every family in
 * declaration order and stops at the first pattern whose match resolves to an OsName.
 */
package com.branovia.management.tenable.helpers;

import com.branovia.management.tenable.entities.jpa.TenableScPlugin;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgOs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum TenableScKnownOSFamily {
    /**
     * The first list holds plugin-name patterns, and their groupNum picks the advisory id. The
     * second list holds CPE patterns, and their group picks the major version. For example, a CPE
     * rest of "debian:debian_linux:12" yields "12".
     */
    DEBIAN("Debian Local Security Checks",
            Collections.singletonList(new PlacePattern(1, "Debian (DSA-\\d+-\\d+) : .*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "debian:debian_linux:(\\d+)"))),
    ROCKY("Rocky Linux Local Security Checks",
            Collections.singletonList(new PlacePattern(1, "Rocky Linux \\d+ : .* \\((RLSA-\\d+:\\d+)\\).*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "resf:rocky_linux:(\\d+)"))),
    UBUNTU("Ubuntu Local Security Checks",
            Collections.singletonList(new PlacePattern(1, "Ubuntu .* \\((USN-\\d+-\\d+)\\)")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "canonical:ubuntu_linux:(\\d+)"))),
    ALMA("Alma Linux Local Security Checks",
            Collections.singletonList(new PlacePattern(1, "AlmaLinux \\d+ : .* \\((ALSA-\\d+:\\d+)\\)")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "almalinux:almalinux:(\\d+)"))),
    /**
     * Group 1 here is the optional " / N" second version, so the advisory id sits in group 2.
     * CENTOS and ORACLE follow the same layout, and for AMAZON and SUSE group 1 is the version or
     * release alternation.
     */
    RH("Red Hat Local Security Checks",
            Collections.singletonList(new PlacePattern(2, "RHEL \\d+( / \\d+)? : .* \\((RHSA-\\d+:\\d+)\\).*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "redhat:.*linux.*:(\\d+)"))),
    CENTOS("CentOS Local Security Checks",
            Collections.singletonList(new PlacePattern(2, "CentOS \\d+( / \\d+)* : .* \\((CESA-\\d+:\\d+)\\).*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "centos:centos:(\\d+)"))),
    ORACLE("Oracle Linux Local Security Checks",
            Collections.singletonList(new PlacePattern(2, "Oracle Linux \\d+( / \\d+)? : .* \\((ELSA-\\d+-\\d+)\\).*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "oracle:linux:(\\d+)"))),
    /**
     * Patterns are tried in order, so versioned CPEs resolve through the first two. The third
     * pattern has no version group (groupNum -1), and its override always returns LINUX_AMAZON for
     * a bare "amazon:linux".
     */
    AMAZON("Amazon Linux Local Security Checks",
            Collections.singletonList(new PlacePattern(2, "Amazon Linux (\\d+|AMI) : .* \\((ALAS-\\d+-\\d+)\\).*")),
            Arrays.asList(
                new OSNameAndVersionPattern(1, "amazon:linux_(\\d+)"),
                new OSNameAndVersionPattern(1, "amazon:amazon_linux:(\\d+)"),
                new OSNameAndVersionPattern(-1, "amazon:linux", m -> OsName.LINUX_AMAZON))),
    /**
     * When a CPE also contains ":spN", the suffix "." plus N is appended to the resolved name. For
     * example, a service pack of 4 gives ".4", and the longer name is used only if OsName knows
     * it.
     */
    SUSE("SuSE Local Security Checks",
            Collections.singletonList(new PlacePattern(2, "SUSE SLES1(1|2) Security Update : .* \\((SUSE-SU-\\d+:\\d+(-\\d)?)\\).*")),
            Collections.singletonList(new OSNameAndVersionPattern(1, "suse:linux.*:(\\d+)")),
                                    new OSServicePackPattern(1, ":sp(\\d+)", s -> "." + s)),
    /**
     * For WIN the uid is the KB token before the first colon, so "KB5001234: ..." yields
     * "KB5001234". pluginNameMatches does not need this pattern to match.
     */
    WIN("Windows : Microsoft Bulletins",
            Collections.singletonList(new OSNameAndVersionPattern(1, "(KB\\d+):.*")),
            Arrays.asList(
                new OSNameAndVersionPattern(-1, "microsoft:windows[_:].*2003", m -> OsName.WINDOWS_SERVER_2003),
                new OSNameAndVersionPattern(-1, "microsoft:windows[:_](server_)?((\\d+)(\\.\\d+)?)", m -> {
                    String gr3 = m.group(3);
                    try {
                        int numV = Integer.parseInt(gr3);
                        // Versions below 7 and from 2000 to 2002 return null, which makes
                        // getOSByCPE try the next pattern. 2003 is claimed by the earlier pattern.
                        // NumberFormatException can only come from digit runs too large for an
                        // int.
                        if (numV < 7 || (numV >= 2000 && numV < 2003)) {
                            return null;
                        }
                    } catch (NumberFormatException ignore) {
                        return null;
                    }
                    String name = "Windows ";
                    if (!StringUtils.isEmpty(m.group(1))) {
                        name += "Server ";
                    }
                    String gr2 = m.group(2);
                    OsName osName = OsName.resolveByName(name + gr2);
                    if (osName == null && !gr3.equals(gr2)) {
                        osName = OsName.resolveByName(name + gr3);
                    }
                    return osName;
                })
            ),
            new OSServicePackPattern(1, ":(r2)", s -> " " + s.toUpperCase()))
    ;
    private final String familyName;
    /**
     * Null for families without a service-pack rule. getOSByCPE checks for that before using it.
     */
    private final OSServicePackPattern osServicePackPattern;
    /**
     * The constructor accepts null here, and getOSByCPE skips such a family.
     */
    private final List<OSNameAndVersionPattern> osNameAndVersionPatterns;
    private final List<PlacePattern> pluginPatterns;

    private TenableScKnownOSFamily (String familyName, List<PlacePattern> pluginPatterns,
                                    List<OSNameAndVersionPattern> osNameAndVersionPatterns)
    {
        this(familyName, pluginPatterns, osNameAndVersionPatterns, null);
    }

    /**
     * Compiles every regex by writing the pattern field of the nested objects. Until that happens
     * the field stays null and matching would throw. The plugin pattern list must not be null.
     */
    private TenableScKnownOSFamily (String familyName, List<PlacePattern> pluginPatterns,
                                    List<OSNameAndVersionPattern> osNameAndVersionPatterns,
                                    OSServicePackPattern osServicePackPattern)
    {
        this.familyName = familyName;
        this.osServicePackPattern = osServicePackPattern;
        if (osServicePackPattern != null) {
            osServicePackPattern.pattern = Pattern.compile(osServicePackPattern.regex);
        }
        compile(pluginPatterns);
        this.pluginPatterns = pluginPatterns;

        if (osNameAndVersionPatterns != null) {
            compile(osNameAndVersionPatterns);
        }
        this.osNameAndVersionPatterns = osNameAndVersionPatterns;
    }

    private void compile (List<? extends PlacePattern> placePatterns) {
        for (PlacePattern placePattern : placePatterns) {
            placePattern.pattern = Pattern.compile(placePattern.regex);
        }
    }

    /**
     * WIN accepts every plugin name. Any other family needs one of its patterns to match the whole
     * name and yield a non-empty id.
     */
    public boolean pluginNameMatches (String pluginName) {
        return this == WIN || !StringUtils.isEmpty(extractUID(pluginName));
    }

    /**
     * Uses matches(), so the whole plugin name must fit the regex, and the first matching pattern
     * wins. Example for UBUNTU: "Ubuntu 20.04 : foo (USN-1234-1)" yields "USN-1234-1". Returns
     * null when no pattern matches.
     */
    public String extractUID (String pluginName) {
        for (PlacePattern placePattern : pluginPatterns) {
            Matcher matcher = placePattern.pattern.matcher(pluginName);
            if (matcher.matches()) {
                return matcher.group(placePattern.groupNum);
            }
        }
        return null;
    }

    /**
     * For WIN, combines the KB id from the name with every xref entry that starts with "MSKB #".
     * For example, xref "MSKB #5001234,CVE-2020-1" adds "KB5001234". Entries are not trimmed, and
     * the result has no duplicates, no defined order and may be empty. Other families return a
     * single id or null.
     */
    public List<String> extractAllUIDs (TenableScPlugin plugin) {
        if (this == WIN) {
            Set<String> uids = new HashSet<>();
            String uid = extractUID(plugin.getPluginName());
            if (!StringUtils.isEmpty(uid)) {
                uids.add(uid);
            }
            String xref = plugin.getXref();
            if (!StringUtils.isEmpty(xref)) {
                String[] split = xref.split(",");
                for (String s : split) {
                    if (s.startsWith("MSKB #")) {
                        uids.add("KB" + s.substring(6));
                    }
                }
            }
            return new ArrayList<>(uids);
        }
        String uid = extractUID(plugin.getPluginName());
        return uid == null ? null : Collections.singletonList(uid);
    }

    /**
     * Titles must follow their family's layout, or indexing throws. Examples: "RHEL 7 / 8 : ..."
     * gives 7 and 8, "Oracle Linux 7 / 8 : ..." gives the same from index 2, "Amazon Linux AMI :
     * ..." gives "AMI", "AlmaLinux 8 : ..." gives "8", and "SUSE SLES12 ..." gives "12" once
     * "SLES" is cut off. DEBIAN returns the first word, which is "Debian". WIN returns null.
     */
    public List<String> extractOSVersion(String title) {
        switch (this) {
            case RH:
            case CENTOS:
                return extractOSVersion(title, 1);
            case ORACLE:
                return extractOSVersion(title, 2);
            case DEBIAN:
                return Collections.singletonList(title.split(" ")[0]);
            case UBUNTU:
                return extractUbuntuOsVersion(title);
            case AMAZON:
            case ROCKY:
                return Collections.singletonList(title.split(":", 2)[0].split(" ")[2]);
            case ALMA:
                return Collections.singletonList(title.split(":", 2)[0].split(" ")[1]);
            case SUSE:
                return Collections.singletonList(title.split(":", 2)[0].split(" ")[1].substring(4));
            default:
                return null;
        }
    }

    /**
     * Linux families drop the " (uid)" suffix from the title, while WIN appends it. An empty title
     * or uid returns the title unchanged.
     */
    public String beautifyTitle(String title, String uid) {
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(uid)) {
            return title;
        }
        switch (this) {
            case RH:
            case CENTOS:
            case ORACLE:
            case DEBIAN:
            case UBUNTU:
            case AMAZON:
            case ROCKY:
            case ALMA:
            case SUSE:
                return title.replace(" (" + uid + ")", "");
            case WIN:
                return title + " (" + uid + ")";
            default:
                return title;
        }
    }

    /**
     * Reads only the text before the first colon. It takes every second token from start, which
     * skips the "/" separators. String.split drops the trailing empty token left by the space
     * before the colon.
     */
    private List<String> extractOSVersion(String title, final int start) {
        List<String> res = new LinkedList<>();
        String[] arr = title.split(":", 2)[0].split(" ");
        for (int i = start; i < arr.length; i += 2) {
            res.add(arr[i]);
        }
        return res;
    }
    /**
     * Collects the part of each X.Y number before the dot from the text before the first colon.
     * For example, "Ubuntu 18.04 LTS / 20.04 LTS : ..." gives "18" and "20". Duplicates collapse,
     * and the order is not defined.
     */
    private List<String> extractUbuntuOsVersion(String title) {
        String versions = title.split(":")[0];
        Set<String> uniqueNumbers = new HashSet<>();
        String regex = "\\b(\\d+)\\.\\d+\\b";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(versions);
        while (matcher.find()) {
            String number = matcher.group(1);
            uniqueNumbers.add(number);
        }
        return new ArrayList<>(uniqueNumbers);
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * groupNum selects the capture group to read. pattern stays null until the enum constructor
     * compiles regex.
     */
    private static class PlacePattern {
        final int groupNum;
        final String regex;
        Pattern pattern;

        private PlacePattern (int groupNum, String regex) {
            this.groupNum = groupNum;
            this.regex = regex;
        }
    }

    private static class OSNameAndVersionPattern extends PlacePattern {
        /**
         * When set, this replaces version lookup and receives the matcher after find(). A null
         * result lets the next pattern be tried.
         */
        private final Function<Matcher,OsName> nameOverride;

        private OSNameAndVersionPattern(int groupNum, String regex) {
            this(groupNum, regex, null);
        }

        private OSNameAndVersionPattern(int groupNum, String regex, Function<Matcher,OsName> nameOverride) {
            super(groupNum, regex);
            this.nameOverride = nameOverride;
        }
    }

    private static class OSServicePackPattern extends PlacePattern {
        /**
         * Turns the captured service-pack text into the suffix appended to the OS name.
         */
        private final Function<String,String> replacement;

        private OSServicePackPattern(int groupNum, String regex, Function<String,String> replacement) {
            super(groupNum, regex);
            this.replacement = replacement;
        }
    }

    /**
     * Names come in declaration order.
     */
    public static String[] getFamilyNames() {
        return Arrays.stream(VALUES).map(TenableScKnownOSFamily::getFamilyName).toArray(String[]::new);
    }

    /**
     * Lowercases the CPE, then strips a leading "cpe:/o:" or everything up to and including the
     * first ":o:". Returns null for empty input, for input without the "cpe:" prefix, or when no
     * ":o:" part exists. In every other case it returns a PgOs, whose name and architecture may
     * both be unset. Example: "cpe:/o:canonical:ubuntu_linux:20.04" leaves
     * "canonical:ubuntu_linux:20.04", and the UBUNTU pattern reads "20".
     */
    public static PgOs getOSByCPE(String cpe) {
        if (StringUtils.isEmpty(cpe)) {
            return null;
        }
        cpe = cpe.toLowerCase();
        if (!cpe.startsWith("cpe:")) {
            return null;
        }
        if (cpe.startsWith("cpe:/o:")) {
            cpe = cpe.substring(7);
        } else {
            int ind = cpe.indexOf(":o:");
            if (ind == -1) {
                return null;
            }
            cpe = cpe.substring(ind + 3);
        }
        PgOs os = new PgOs();
        // The check is by substring anywhere in the rest. "amd64" and "x86_64" count as x64.
        if (cpe.contains("x64") || cpe.contains("amd64") || cpe.contains("x86_64")) {
            os.setArchitecture(OsArchitecture.x64);
        } else if (cpe.contains("x86") || cpe.contains("x32")) {
            os.setArchitecture(OsArchitecture.x32);
        }
        boolean found = false;
        for (TenableScKnownOSFamily family : VALUES) {
            if (family.osNameAndVersionPatterns != null) {
                for (OSNameAndVersionPattern osNameAndVersion : family.osNameAndVersionPatterns) {
                    Matcher matcher = osNameAndVersion.pattern.matcher(cpe);
                    // find() lets a pattern match anywhere in the rest of the string. When the
                    // name resolves to null, scanning moves on to the next pattern and then the
                    // next family.
                    if (matcher.find()) {
                        OsName osName = osNameAndVersion.nameOverride != null ? osNameAndVersion.nameOverride.apply(matcher) :
                                family.resolveOsName(matcher.group(osNameAndVersion.groupNum));
                        if (osName != null) {
                            if (family.osServicePackPattern != null) {
                                matcher = family.osServicePackPattern.pattern.matcher(cpe);
                                if (matcher.find()) {
                                    String sp = family.osServicePackPattern.replacement.apply(matcher.group(family.osServicePackPattern.groupNum));
                                    // Removes a literal " (Undefined)" from the base name before
                                    // the suffix is appended. The combined name replaces the OS
                                    // name only if resolveByName knows it.
                                    String strictOsName = osName.getName().replace(" (Undefined)", "");
                                    OsName spName = OsName.resolveByName(strictOsName + sp);
                                    if (spName != null) {
                                        osName = spName;
                                    }
                                }
                            }
                            os.setName(osName);
                            found = true;
                            // The break leaves the pattern loop, and the found flag below leaves
                            // the family loop, so the first resolved match wins.
                            break;
                        }
                    }
                }
            }
            if (found) {
                break;
            }
        }
        return os;
    }
    /**
     * Builds a candidate by String.replace of the template digits in a known name. Every
     * occurrence is replaced, and OsName.resolveByName returns null if no OsName has the result.
     * WIN always gives ALL_WINDOWS whatever the version. "Debian" and "AMI" map straight to the
     * generic Debian and Amazon names.
     */
    public OsName resolveOsName(String version) {
        String osNameCand = null;
        switch (this) {
            case RH:
                osNameCand = OsName.LINUX_RED_HAT_ENTERPRISE_8_X.getName().replace("8", version);
                break;
            case CENTOS:
                osNameCand = OsName.LINUX_CENTOS_8_X.getName().replace("8", version);
                break;
            case ORACLE:
                osNameCand = OsName.LINUX_ORACLE_8_X.getName().replace("8", version);
                break;
            case DEBIAN:
                if ("Debian".equals(version)) {
                    return OsName.LINUX_DEBIAN;
                }
                osNameCand = OsName.LINUX_DEBIAN_12.getName().replace("12", version);
                break;
            case UBUNTU:
                osNameCand = OsName.LINUX_UBUNTU_16_X.getName().replace("16", version);
                break;
            case AMAZON:
                if ("AMI".equals(version)) {
                    return OsName.LINUX_AMAZON;
                }
                osNameCand = OsName.LINUX_AMAZON_2.getName().replace("2", version);
                break;
            case ROCKY:
                osNameCand = OsName.ROCKY_LINUX_8_X.getName().replace("8", version);
                break;
            case ALMA:
                osNameCand = OsName.ALMA_LINUX_8.getName().replace("8", version);
                break;
            case SUSE:
                osNameCand = OsName.LINUX_SUSE_12.getName().replace("12", version);
                break;
            case WIN:
                return OsName.ALL_WINDOWS;
        }
        return OsName.resolveByName(osNameCand);
    }
    /**
     * Cached once because values() returns a new array on every call. It is used by getFamilyNames
     * and getOSByCPE.
     */
    public static final TenableScKnownOSFamily[] VALUES = values();
}

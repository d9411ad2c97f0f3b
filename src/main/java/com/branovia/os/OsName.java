/*
 * Tree of operating systems and their versions with display labels, used for lookup by label,
 * family grouping and Unix and RPM checks. Each constant names its parent in its constructor and
 * is added to that parent's child set, so the whole tree exists once the enum class is
 * initialized. ALL roots the group constants and the versions hang below their groups, with SUSE
 * adding a level per major release, while UNKNOWN has no parent. Upward queries follow the parent
 * field to the root, and downward queries recurse through the child sets. Each constant also
 * carries a supported flag and an RPM flag, both fixed at declaration.
 */
package com.branovia.os;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public enum OsName implements TreeLike<OsName> {

    // операционки на уровне семейств
    UNKNOWN(null, "Unknown"),
    /**
     * Built by the no-argument constructor, so it has no parent and a null label; toString returns
     * null and resolveByName cannot find it.
     */
    ALL,
    ALL_MAC(ALL, "Mac (Undefined)"),
    ALL_WINDOWS(ALL, "Windows (Undefined)"),
    ALL_LINUX(ALL, "Linux (Undefined)"),
    ALL_SOLARIS(ALL, "Solaris (Undefined)"),
    ALL_AIX(ALL, "AIX (Undefined)"),
    /**
     * Sits directly under ALL with no versions below it, so OsFamily tests this constant itself.
     */
    FREEBSD(ALL, "Free BSD", false),
    ALL_VMWARE_ESX(ALL, "VMWare ESX (Undefined)", false),
    /**
     * The four-argument form sets the RPM flag only on these group entries. Their versions inherit
     * it only through the static isRpmBased(OsName).
     */
    LINUX_RED_HAT_ENTERPRISE(ALL_LINUX, "Red Hat Enterprise Linux (Undefined)", true, true),
    LINUX_CENTOS(ALL_LINUX, "CentOS (Undefined)", true, true),
    LINUX_DEBIAN(ALL_LINUX, "Debian (Undefined)"),
    LINUX_UBUNTU(ALL_LINUX, "Ubuntu (Undefined)"),
    LINUX_ORACLE(ALL_LINUX, "Oracle Linux (Undefined)", true, true),
    LINUX_SUSE(ALL_LINUX, "SUSE Linux Enterprise (Undefined)"),
    LINUX_AMAZON(ALL_LINUX,"Linux Amazon (Undefined)", true, true),

    LINUX_ALMA(ALL_LINUX,"Alma Linux (Undefined)", true, true),

    LINUX_ROCKY(ALL_LINUX, "Rocky Linux (Undefined)", true, true),

    /**
     * A false third argument marks the entry unsupported, while two-argument entries keep the
     * default of true.
     */
    WINDOWS_HYPER_V(ALL_WINDOWS, "Windows Hyper-V", false),

    WINDOWS_SERVER_2022(ALL_WINDOWS, "Windows Server 2022"),
    WINDOWS_SERVER_2025(ALL_WINDOWS, "Windows Server 2025"),
    WINDOWS_SERVER_2019(ALL_WINDOWS, "Windows Server 2019"),
    WINDOWS_SERVER_2016(ALL_WINDOWS, "Windows Server 2016"),
    WINDOWS_SERVER_2012_R2(ALL_WINDOWS, "Windows Server 2012 R2"),
    WINDOWS_SERVER_2012(ALL_WINDOWS, "Windows Server 2012"),
    WINDOWS_SERVER_2008_R2(ALL_WINDOWS, "Windows Server 2008 R2"),
    WINDOWS_SERVER_2008(ALL_WINDOWS, "Windows Server 2008"),
    WINDOWS_SERVER_2003_R2(ALL_WINDOWS, "Windows Server 2003 R2"),
    WINDOWS_SERVER_2003(ALL_WINDOWS, "Windows Server 2003"),
    WINDOWS_2000(ALL_WINDOWS, "Windows 2000", false),
    WINDOWS_MILLENIUM(ALL_WINDOWS, "Windows Millenium", false),
    WINDOWS_NT(ALL_WINDOWS, "Windows NT", false),

    WINDOWS_11(ALL_WINDOWS, "Windows 11",true),
    WINDOWS_10(ALL_WINDOWS, "Windows 10",true),
    WINDOWS_8_1(ALL_WINDOWS, "Windows 8.1",true),
    WINDOWS_8(ALL_WINDOWS, "Windows 8",true),
    WINDOWS_7(ALL_WINDOWS, "Windows 7",true),
    WINDOWS_VISTA(ALL_WINDOWS, "Windows Vista", false),
    WINDOWS_98(ALL_WINDOWS, "Windows 98", false),
    WINDOWS_XP(ALL_WINDOWS, "Windows XP", false),
    WINDOWS_95(ALL_WINDOWS, "Windows 95", false),
    WINDOWS_3_1(ALL_WINDOWS, "Windows 3.1", false),

    // версии конкретные линуксов
    LINUX_CENTOS_8_X(LINUX_CENTOS, "CentOS 8.x"),
    LINUX_CENTOS_7_X(LINUX_CENTOS, "CentOS 7.x" ),
    LINUX_CENTOS_6_X(LINUX_CENTOS, "CentOS 6.x", false  ),
    LINUX_CENTOS_5_X(LINUX_CENTOS, "CentOS 5.x", false  ),

    ALMA_LINUX_8(LINUX_ALMA, "AlmaLinux 8"),
    ALMA_LINUX_9(LINUX_ALMA, "AlmaLinux 9"),

    ROCKY_LINUX_8_X(LINUX_ROCKY, "RockyLinux 8.x"),
    ROCKY_LINUX_9_X(LINUX_ROCKY, "RockyLinux 9.x"),

    LINUX_RED_HAT_ENTERPRISE_9_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 9.x"),
    LINUX_RED_HAT_ENTERPRISE_8_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 8.x"),
    LINUX_RED_HAT_ENTERPRISE_7_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 7.x"),
    LINUX_RED_HAT_ENTERPRISE_6_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 6.x"),
    LINUX_RED_HAT_ENTERPRISE_5_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 5.x"  ),
    LINUX_RED_HAT_ENTERPRISE_4_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 4.x", false),
    LINUX_RED_HAT_ENTERPRISE_3_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 3.x", false),
    LINUX_RED_HAT_ENTERPRISE_2_X(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 2.x", false),

    LINUX_UBUNTU_24_X(LINUX_UBUNTU, "Ubuntu Server 24.x"),
    LINUX_UBUNTU_22_X(LINUX_UBUNTU, "Ubuntu Server 22.x"),
    LINUX_UBUNTU_20_X(LINUX_UBUNTU, "Ubuntu Server 20.x"),
    LINUX_UBUNTU_18_X(LINUX_UBUNTU, "Ubuntu Server 18.x"),
    LINUX_UBUNTU_16_X(LINUX_UBUNTU, "Ubuntu Server 16.x"),
    LINUX_UBUNTU_14_X(LINUX_UBUNTU, "Ubuntu Server 14.x", false),
    LINUX_UBUNTU_12_X(LINUX_UBUNTU, "Ubuntu Server 12.x", false),
    LINUX_UBUNTU_11_X(LINUX_UBUNTU, "Ubuntu Server 11.x", false),

    LINUX_DEBIAN_11(LINUX_DEBIAN, "Debian Linux 11"),
    LINUX_DEBIAN_12(LINUX_DEBIAN, "Debian Linux 12"),

    LINUX_ORACLE_9_X(LINUX_ORACLE, "Oracle Linux Server 9.x"),
    LINUX_ORACLE_8_X(LINUX_ORACLE, "Oracle Linux Server 8.x"),
    LINUX_ORACLE_7_X(LINUX_ORACLE, "Oracle Linux Server 7.x"),
    LINUX_ORACLE_6_X(LINUX_ORACLE, "Oracle Linux Server 6.x"),
    LINUX_ORACLE_5_X(LINUX_ORACLE, "Oracle Linux Server 5.x"),

    /**
     * SUSE adds a level, so LINUX_SUSE_15_1 climbs through LINUX_SUSE_15 and LINUX_SUSE to
     * ALL_LINUX and ALL.
     */
    LINUX_SUSE_15(LINUX_SUSE, "SUSE Linux Enterprise 15 (Undefined)"),
    LINUX_SUSE_15_1(LINUX_SUSE_15, "SUSE Linux Enterprise 15.1"),
    LINUX_SUSE_15_2(LINUX_SUSE_15, "SUSE Linux Enterprise 15.2"),
    LINUX_SUSE_15_3(LINUX_SUSE_15, "SUSE Linux Enterprise 15.3"),
    LINUX_SUSE_15_4(LINUX_SUSE_15, "SUSE Linux Enterprise 15.4"),
    LINUX_SUSE_15_5(LINUX_SUSE_15, "SUSE Linux Enterprise 15.5"),
    LINUX_SUSE_15_6(LINUX_SUSE_15, "SUSE Linux Enterprise 15.6"),

    LINUX_SUSE_12(LINUX_SUSE, "SUSE Linux Enterprise 12 (Undefined)"),
    LINUX_SUSE_12_1(LINUX_SUSE_12, "SUSE Linux Enterprise 12.1"),
    LINUX_SUSE_12_2(LINUX_SUSE_12, "SUSE Linux Enterprise 12.2"),
    LINUX_SUSE_12_3(LINUX_SUSE_12, "SUSE Linux Enterprise 12.3"),
    LINUX_SUSE_12_4(LINUX_SUSE_12, "SUSE Linux Enterprise 12.4"),
    LINUX_SUSE_12_5(LINUX_SUSE_12, "SUSE Linux Enterprise 12.5"),

    LINUX_SUSE_11(LINUX_SUSE, "SUSE Linux Enterprise 11 (Undefined)"),
    LINUX_SUSE_11_4(LINUX_SUSE_11, "SUSE Linux Enterprise 11.4"),
    LINUX_SUSE_10(LINUX_SUSE, "SUSE Linux Enterprise 10", false),
    LINUX_SUSE_9(LINUX_SUSE, "SUSE Linux Enterprise 9", false),

    LINUX_AMAZON_2023( LINUX_AMAZON,"Amazon Linux 2023"),
    LINUX_AMAZON_2(LINUX_AMAZON,"Amazon Linux Release 2"),
    LINUX_AMAZON_2018_09( LINUX_AMAZON,"Amazon Linux AMI 2018.09"),
    LINUX_AMAZON_2018_03( LINUX_AMAZON,"Amazon Linux AMI 2018.03"),
    LINUX_AMAZON_2017_09( LINUX_AMAZON,"Amazon Linux AMI 2017.09"),
    LINUX_AMAZON_2017_03( LINUX_AMAZON,"Amazon Linux AMI 2017.03"),
    LINUX_AMAZON_2016_09( LINUX_AMAZON,"Amazon Linux AMI 2016.09"),
    LINUX_AMAZON_2016_03( LINUX_AMAZON,"Amazon Linux AMI 2016.03"),
    LINUX_AMAZON_2015_09( LINUX_AMAZON,"Amazon Linux AMI 2015.09"),

    VMWARE_ESX_6(ALL_VMWARE_ESX, "VMware ESX 6.x", false),
    VMWARE_ESX_5(ALL_VMWARE_ESX, "VMware ESX 5.x", false),
    VMWARE_ESX_4(ALL_VMWARE_ESX, "VMware ESX 4.x", false),

    SOLARIS_11(ALL_SOLARIS, "Solaris 11.x"),
    SOLARIS_10(ALL_SOLARIS, "Solaris 10.x"),
    SOLARIS_9(ALL_SOLARIS, "Solaris 9.x", false),
    SOLARIS_8(ALL_SOLARIS, "Solaris 8.x", false),
    SOLARIS_7(ALL_SOLARIS, "Solaris 7.x", false),
    SOLARIS_6(ALL_SOLARIS, "Solaris 6.x", false),

    AIX_7_3(ALL_AIX, "AIX 7.3"),
    AIX_7_2(ALL_AIX, "AIX 7.2"),
    AIX_7_1(ALL_AIX, "AIX 7.1"),
    AIX_6_1(ALL_AIX, "AIX 6.1"),

    MAC_14(ALL_MAC, "MAC 14");

    /**
     * Null only for UNKNOWN and ALL, which end every upward walk.
     */
    private final OsName parent;
    /**
     * Starts as the shared immutable empty list and becomes a HashSet when the first child
     * registers, so leaves keep the empty list.
     */
    private Collection<OsName> children = Collections.emptyList();
    /**
     * Display label, separate from Enum.name(); isUnixSystem, resolveByName and toString read this
     * field.
     */
    private final String name;

    /**
     * These defaults hold for constants built through the shorter constructors.
     */
    private boolean supported = true;
    private boolean isRpmBased=false;

    /**
     * Cached copy of values(), which builds a new array on each call, for resolveByName to scan.
     */
    public static final OsName[] VALUES = OsName.values();

    private OsName() {
        this(null, null);
    }

    /**
     * Enum constants are built in declaration order and their arguments cannot refer to later
     * constants, so each parent already exists when its child registers here.
     */
    private OsName(OsName parentToAdd, String name) {
        this.name = name;
        this.parent = parentToAdd;

        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }

    /**
     * The flag is set after the chained constructor has registered the constant, overriding the
     * default of true.
     */
    private OsName(OsName parentToAdd, String name, boolean supported) {
        this(parentToAdd, name);
        this.supported = supported;
    }
    private OsName(OsName parentToAdd, String name, boolean supported, boolean isRpmBased){
        this(parentToAdd, name,supported);
        this.isRpmBased=isRpmBased;
    }

    public String getName() {
        return name;
    }

    public OsName getParent() {
        return parent;
    }

    /**
     * The LinkedList keeps the order from this constant up to the root, and the result is
     * read-only. For example, LINUX_CENTOS_7_X gives [LINUX_CENTOS_7_X, LINUX_CENTOS, ALL_LINUX,
     * ALL].
     */
    public Collection<OsName> getHierarchyToRoot() {
        Collection<OsName> result = new LinkedList<>();
        result.add(this);

        OsName parentToAdd = parent;
        while (parentToAdd != null) {
            result.add(parentToAdd);
            parentToAdd = parentToAdd.parent;
        }

        return Collections.unmodifiableCollection(result);
    }

    /**
     * Collects this constant and every descendant at all depths into a new HashSet, so the result
     * has no order. For example, ALL_AIX gives ALL_AIX plus its four versions.
     */
    public Collection<OsName> getHierarchyToChildren() {
        Collection<OsName> result = new HashSet<>();
        result.add(this);

        addChildren(result, this.children);

        return result;
    }

    /**
     * Includes descendants whatever their supported flag, with this constant last. LINUX_SUSE_11
     * gives [LINUX_SUSE_11_4, LINUX_SUSE_11], and a leaf gives only itself.
     */
    public Collection<OsName> getSupportedOs() {
        Collection<OsName> result = getAllChildren();
        result.add(this);
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<OsName> getChildren() {
        return children;
    }

    public boolean isSupported() {
        return supported;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Walks depth-first, and recursion stops at leaves because their children are the empty list.
     */
    private void addChildren(Collection<OsName> result, Collection<OsName> children) {
        if (!children.isEmpty()) {
            result.addAll(children);
            for (OsName child : children) {
                addChildren(result, child.children);
            }
        }
    }

    /**
     * A duplicate or self-parent fails Validate with IllegalArgumentException, which during enum
     * initialization stops the class from loading.
     */
    private void addChild(OsName osName) {
        Validate.notNull(osName, "Tried to add a null OS to %s", this);
        Validate.isTrue(!this.equals(osName), "The OS %s cannot be a child of itself.", osName);

        if (this.children.isEmpty()) {
            children = new HashSet<>();
        }

        Validate.isTrue(children.add(osName), "%s OS was already added to %s", osName, this);
    }

    /**
     * Lists direct children first, then each child's descendants in turn. The order within one
     * level follows the HashSet and is not fixed.
     */
    private Collection<OsName> getAllChildren() {

        Collection<OsName> result = new LinkedList<>(children);

        for (OsName child : children) {
            result.addAll(child.getAllChildren());
        }

        return result;
    }


    /**
     * Проверка, что ОС osName является корнем дерева (родителем) текущей ОС
     * <pre>
     * OsName.LINUX_CENTOS_7_X.isOfOsType(OsName.LINUX_CENTOS) --> true
     * OsName.LINUX_CENTOS_7_X.isOfOsType(OsName.LINUX_UBUNTU) --> false
     * </pre>
     * @param osName Проверяемая ОС
     * @return Результат проверки
     */
    public boolean isOfOsType(OsName osName) {
        // The chain includes this constant, so X.isOfOsType(X) is true, and every constant except
        // UNKNOWN is of type ALL.
        return getHierarchyToRoot().contains(osName);
    }


    /**
     * Возвращает признак содержится ли ОС в семействе ОС, построенных на ядре Unix
     * @param osNames Имя проверяемой ОС
     * @return True/False
     */
    public static boolean isUnixSystem(List<String> osNames) {
        // Works on raw strings: each one is upper-cased and searched for LINUX, BSD, SOLARIS or
        // AIX, and one hit is enough. A null or empty list gives false, and a null element in a
        // non-empty list throws. "Free BSD" matches, but the label "CentOS 7.x" does not, even
        // though LINUX_CENTOS_7_X.isUnixSystem() is true.
        boolean result = false;
        if (osNames != null && !osNames.isEmpty()) {
            return osNames.stream().anyMatch(os -> {
                os = os.toUpperCase();
                return os.contains("LINUX") || os.contains("BSD")
                    || os.contains("SOLARIS") || os.contains("AIX");
            });
        }
        return result;
    }

    /**
     * Возвращает признак является ли ОС Unix системой (Solaris, Aix, BSD или Linux)
     * @return True/False
     */
    public boolean isUnixSystem() {
        // Linux and Solaris are recognized by their group constants, and BSD and AIX by label
        // text, so "Free BSD" and "AIX 7.1" qualify. The null check skips ALL's null label.
        // WINDOWS_10 climbs to ALL with no hit and gives false.
        for (OsName osName : getHierarchyToRoot()) {
            if (osName == OsName.ALL_LINUX || osName == OsName.ALL_SOLARIS) {
                return true;
            } else {
                if (osName.name != null) {
                    final var os = osName.name.toUpperCase();
                    if (os.contains("BSD") || os.contains("AIX")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Reads only this constant's own flag, so LINUX_CENTOS.isRpmBased() is true but
     * LINUX_CENTOS_7_X.isRpmBased() is false.
     */
    public boolean isRpmBased() {
        return isRpmBased;
    }

    /**
     * Walks up the chain, so OsName.isRpmBased(LINUX_CENTOS_7_X) is true through LINUX_CENTOS. A
     * null argument throws NullPointerException.
     */
    public static boolean isRpmBased(OsName osName){
       for( OsName osn: osName.getHierarchyToRoot()){
           if(osn.isRpmBased){
               return true;
           }
       }
       return false;
    }

    /**
     * Makes an exact, case-sensitive match on the display label, not the constant name. "Red Hat
     * Enterprise Linux 7.x" gives LINUX_RED_HAT_ENTERPRISE_7_X, while
     * "LINUX_RED_HAT_ENTERPRISE_7_X" or null gives null.
     */
    public static OsName resolveByName( String name) {
        for (OsName osName : OsName.VALUES) {
            if (osName.name != null) {
                if (osName.name.equals(name)) {
                    return osName;
                }
            }
        }
        return null;
    }
}

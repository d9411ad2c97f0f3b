/*
 * Loads the tool package archives (.vai files) from a configured directory into database rows, as
 * a Liquibase custom change. doUpgrade finds the directory through getVaisPath. For each archive
 * whose OS names are all recognised, it stores the UI configuration JSON in long_text, one tools
 * row per name/version pair with its icon in binary_content, and a vais row that links them. All
 * ids are assigned in memory rather than by the database. Progress is gathered in REPORT for
 * getConfirmationMessage, and an SQL or I/O failure rolls the connection back.
 */
package com.branovia.upgrade.changes.v3_1;

import com.branovia.packaging.Packaging;
import com.branovia.upgrade.changes.common.UpgradeParent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipException;

import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class UpgradeVais extends UpgradeParent {

    private static final String UI_CONFIGURATIONS_PATH = "ui/customConfig.json";
    private static final String PROPERTIES_FILE_NAME = "branovia.properties";
    /**
     * Passed to FileUtils.listFiles without a dot; the suffix filter matches names ending in
     * ".vai".
     */
    private static final String[] EXPECTED_VIA_EXTENSIONS = { "vai"};
    private static final String VAIS_PATH = "agent.packages.path";
    private static final String CATALINA_PATH = "catalina.base";

    private static final String INSERT_TOOL = "INSERT INTO tools VALUES (?,?)";
    private static final String INSERT_VAI = "INSERT INTO vais (id,unique_name,tool_name,tool_version,path,tool_display_name,virtual_version,architecture,os_family,supported_os,capabilities,content_id,tool_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_CONTENT = "INSERT INTO long_text (id, content) VALUES (?,?)";
    /**
     * MAX over an empty table still returns one row holding NULL; getLong reads that as 0, so the
     * first new id becomes 1.
     */
    private static final String SELECT_LONG_TEXT_ID = "SELECT MAX (id) FROM long_text";
    private static final String INSERT_ICON = "INSERT INTO binary_content VALUES (?,?)";


    /**
     * Instance state accumulates for the life of this object, so the report, tool ids and icon
     * counter belong to a single run.
     */
    private final StringBuilder REPORT = new StringBuilder("VAIs upgrade:\n");
    /**
     * Membership is exact and case-sensitive: "ubuntu" is not accepted. shouldSkip and
     * convertOsName both check against this set.
     */
    private final Set<String> OS_NAMES = new HashSet<>(Arrays.asList("Ubuntu","RHEL", "SUSE"));
    /**
     * Maps "name version" to the tool id handed out for it, so repeated name/version pairs share
     * one tools row.
     */
    private final Map<String, Long> TOOL_IDS = new HashMap<>();

    private final ZipUtils zipUtils = ZipUtils.getInstance();
    private final VaiUtils vaiUtils = VaiUtils.getInstance();

    /**
     * Incremented before each use, so the first icon inserted gets id 1.
     */
    private int iconId = 0;

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = this.getConnection();
        try {
            // Every statement is opened up front and closed together at the end of the try; the
            // MAX query result is read only when at least one archive is found.
            try (Statement selectStatement = connection.createStatement();
                 ResultSet maxLongText = selectStatement.executeQuery(SELECT_LONG_TEXT_ID); PreparedStatement insertToolStatement = connection.prepareStatement(INSERT_TOOL); 
                 PreparedStatement insertVaiStatement = connection.prepareStatement(INSERT_VAI);
                 PreparedStatement insertContentStatement = connection.prepareStatement(INSERT_CONTENT); 
                 PreparedStatement insertIconStatement = connection.prepareStatement(INSERT_ICON)) {
                // Lists only the top level of the directory, not subdirectories.
                Collection<File> vais = FileUtils.listFiles(getToolsDirectory(), UpgradeVais.EXPECTED_VIA_EXTENSIONS, false);
                if (!vais.isEmpty()) {
                    // Example: if long_text already holds ids up to 41, the first archive's
                    // content gets id 42, the next 43, and so on.
                    long longTextId = (maxLongText.next()) ? maxLongText.getLong(1) + 1 : 1;

                    // vaiId and longTextId advance together only for processed files, so a skipped
                    // file consumes neither id.
                    long vaiId = 1;
                    for (File file : vais) {
                        REPORT.append("Processing VAI ").append(file).append("\n");
                        if (!shouldSkip(file)) {
                            // Content is inserted before the vais row because that row stores
                            // longTextId as its content_id.
                            insertContent(file, insertContentStatement, longTextId, connection);
                            insertVaiAndTool(file, insertVaiStatement, insertToolStatement, insertIconStatement, vaiId++, longTextId++);
                        } else {
                            REPORT.append("Skipping the file since it contains unrecognized OS names.  Server will re-attempt to load it later\n");
                        }
                    }
                    // A single commit after the whole loop means one failing archive leaves none
                    // of them committed. When no archive is found, nothing is written and no
                    // commit is made.
                    connection.commit();
                }
            }
        } catch (SQLException | IOException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    /**
     * Returns true as soon as any listed OS name is outside OS_NAMES; a null or empty list means
     * no restriction and returns false. Example: ["Ubuntu","Debian"] gives true, and ["RHEL"]
     * gives false.
     */
    private boolean shouldSkip(File file) throws IOException {
        boolean shouldSkip = false;

        List<String> osNameList = vaiUtils.getPackageInfo(file).getMetaData().getId().getOsNameList();
        if (osNameList != null && !osNameList.isEmpty()) {
            for (String osName : osNameList) {
                if (!OS_NAMES.contains(osName)) {
                    shouldSkip = true;
                    break;
                }
            }
        }

        return shouldSkip;
    }

    /**
     * Fails the change, rather than returning null, when the path is blank or is not an existing
     * directory, so doUpgrade can list the directory without checks.
     */
    private File getToolsDirectory() throws CustomChangeException, IOException {
        String path = getVaisPath();
        if (StringUtils.isBlank(path)) {
            throw new CustomChangeException("Upgrade failed since VAIs path wasn't defined.  Please make sure agent.packages.path is set in Branovia proprties file or was provided as a system property.");
        }
        File file = new File(path);
        if (!file.isDirectory()) {
            throw new CustomChangeException("The path " + path + " provided in Branovia properties file is not of an existing directory.  Please fix it");
        }
        REPORT.append("Loading VAIs from ").append(file).append("\n");
        return file;
    }
    
    /**
     * Reflects only what has run so far, so calling it before doUpgrade returns just the heading
     * line.
     */
    public String getConfirmationMessage() {
        return REPORT.toString();
    }
    
    /**
     * Reads ui/customConfig.json from the archive as a string. A missing entry, and a read error
     * swallowed in the lambda, both end as null and fail the change.
     */
    private void insertContent(File file, PreparedStatement insertContentStatement, long id, Connection connection) throws SQLException, IOException, CustomChangeException {
        String content = zipUtils.readPath(file, UI_CONFIGURATIONS_PATH, (inputStream) -> {
            try {
                return IOUtils.toString(inputStream);
            } catch (IOException e1) {
                // unreadable content is reported as missing below
            }
            return null;
        });

        if (content == null) {
            throw new CustomChangeException("Bad VAI format.  " +  UI_CONFIGURATIONS_PATH + " wasn't found in " + file + ".  Why do you have such an old VAI?  If you have an newer version of this tool/connector, please delete the file and restart the server.");
        }

        insertContentStatement.setLong(1, id);
        // IOUtils.toString(InputStream) and String.getBytes() both use the platform default
        // charset, so the bytes match the decoding on the same JVM.
        Blob blob = connection.createBlob();
        blob.setBytes(1, content.getBytes());
        insertContentStatement.setBlob(2, blob);
        insertContentStatement.executeUpdate();
    }

    /**
     * Re-reads the package info for the archive, inserts or reuses its tool first to get toolId,
     * then fills all thirteen vais columns in order.
     */
    private void insertVaiAndTool(File file, PreparedStatement insertVaiStatement, 
            PreparedStatement insertToolStatement, PreparedStatement insertIconStatement, long id, long contentId) 
            throws SQLException, IOException, CustomChangeException {
        
        Packaging.PackageMeta packageMetaData = vaiUtils.getPackageInfo(file).getMetaData();
        Packaging.PackageId packageId = packageMetaData.getId();
        String toolName = packageId.getPayloadName();
        String toolVersion = packageId.getPayloadVersion();
        long toolId = insertTool(insertToolStatement, toolName, toolVersion, insertIconStatement, packageMetaData.getIconPath(), file);
        
        insertVaiStatement.setLong(1, id);
        insertVaiStatement.setString(2, packageId.getUniqueName());
        insertVaiStatement.setString(3, toolName);
        insertVaiStatement.setString(4, toolVersion);
        // Stores only the file name, not the directory, in the path column.
        insertVaiStatement.setString(5, file.getName());
        insertVaiStatement.setString(6, packageMetaData.getDisplayName());
        insertVaiStatement.setString(7, packageId.getVirtualVersion());
        insertVaiStatement.setString(8, convertArchitecture(packageId.getArch()));
        insertVaiStatement.setString(9, convertOsFamily(packageId.getOsFamily(), file.getName()));
        insertVaiStatement.setString(10, convertOsName(packageId.getOsNameList()));
        // Flags are stored as one comma-separated string; an empty flag list gives an empty
        // string.
        insertVaiStatement.setString(11, StringUtils.join(packageMetaData.getFlagsList(), ","));
        insertVaiStatement.setLong(12, contentId);
        insertVaiStatement.setLong(13, toolId);

        insertVaiStatement.executeUpdate();
    }

    /**
     * Sources are tried in this order: system property, environment variable,
     * catalina.base/conf/branovia.properties, classpath branovia.properties, then classpath
     * application.properties. If catalina.base is set but that file does not exist,
     * FileInputStream throws instead of falling through.
     */
    private String getVaisPath() throws IOException {
        String result = System.getProperty(UpgradeVais.VAIS_PATH);
        if (result == null) {
            result = System.getenv(UpgradeVais.VAIS_PATH);
            if (result == null) {
                String catalinaPath = System.getProperty(UpgradeVais.CATALINA_PATH);
                if (catalinaPath != null) {
                    try (InputStream inputStream = new FileInputStream(catalinaPath + "/conf/" + PROPERTIES_FILE_NAME)) {
                        result = getVaisPathFromBranoviaProperties(inputStream);
                    }
                }
                if (result == null) {
                    // getResourceAsStream returns null when the resource is absent, hence the
                    // check before loading.
                    try (InputStream inputStream = UpgradeVais.this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME)) {
                        if (inputStream != null) {
                            result = getVaisPathFromBranoviaProperties(inputStream);
                        }
                    }
                }
                if (result == null) {
                    try (InputStream inputStream = UpgradeVais.this.getClass().getClassLoader().getResourceAsStream("application.properties")) {
                        if (inputStream != null) {
                            result = getVaisPathFromBranoviaProperties(inputStream);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the raw agent.packages.path value, or null when the key is absent; the key match is
     * exact.
     */
    private String getVaisPathFromBranoviaProperties(InputStream branoviaProperties) throws IOException {
        String result = null;
        Properties properties = new Properties();
        properties.load(branoviaProperties);
        Object path = properties.get(VAIS_PATH);
        if (path != null) {
            result = path.toString();
        }
        return result;
    }

    /**
     * "all-arch" in any case maps to "ALL"; x32 and x64 keep their original case, so "X64" stays
     * "X64". Any other value, including null, fails the change.
     */
    private String convertArchitecture(String architecture) throws CustomChangeException {
        String result;
        if ("all-arch".equalsIgnoreCase(architecture)) {
            result = "ALL";
        } else if("x32".equalsIgnoreCase(architecture) || "x64".equalsIgnoreCase(architecture)) {
            result = architecture;
        } else {
            throw new CustomChangeException("Encountered an unsupported architecture: " + architecture);
        }
        return result;
    }

    /**
     * Known families are upper-cased; otherwise the lower-cased file name is searched for linux,
     * windows, solaris and then aix, and the first match wins. Example: family "unix" with file
     * "agent-aix-x64.vai" gives "AIX", and a name containing both linux and windows gives "LINUX".
     */
    private String convertOsFamily(String osFamily, String fileName) throws CustomChangeException {
        String result;
        if ("windows".equalsIgnoreCase(osFamily) || "linux".equalsIgnoreCase(osFamily) || "solaris".equalsIgnoreCase(osFamily)) {
            result = osFamily.toUpperCase();
        } else {
            String lowCaseFileName = fileName.toLowerCase();
            if (lowCaseFileName.contains("linux")) {
                result = "LINUX";
            } else if (lowCaseFileName.contains("windows")) {
                result = "WINDOWS";
            } else if (lowCaseFileName.contains("solaris")) {
                result = "SOLARIS";
            } else if (lowCaseFileName.contains("aix")) {
                result = "AIX";
            } else {
                throw new CustomChangeException("Encountered an unsupported os family: " + osFamily);
            }
        }
        return result;
    }

    /**
     * Null or empty means every OS and is stored as "ALL"; otherwise the names are joined with
     * commas, e.g. "Ubuntu,RHEL". Files that reach here have already passed the same check in
     * shouldSkip.
     */
    private String convertOsName(List<String> osNames) throws CustomChangeException {
        String result = "ALL";
        if (osNames != null && !osNames.isEmpty()) {
            
            for (String osName : osNames) {
                if (!OS_NAMES.contains(osName)) {
                    throw new CustomChangeException("Encountered an unsupported os name: " + osName);
                }
            }
            
            result = StringUtils.join(osNames, ",");
        }
        
        return result;
    }
    
    /**
     * Only the first archive with a given name/version inserts a tools row and an icon; later ones
     * reuse the same id and skip the icon read.
     */
    private long insertTool(PreparedStatement insertToolStatement, String toolName, String toolVersion, PreparedStatement insertIconStatement, 
            String iconPath, File file) throws SQLException, IOException {
        Sequence sequence = getToolSequence(toolName, toolVersion);
        if (!sequence.isExists()) {
            long iconId = insertIcon(insertIconStatement, iconPath, file);
            insertToolStatement.setLong(1, sequence.getId());
            insertToolStatement.setLong(2, iconId);
            insertToolStatement.executeUpdate();
        }
        
        return sequence.getId();
    }
    
    /**
     * New ids are the map size plus one, which stays unique because entries are never removed.
     * Example: "a 1" gives 1, "b 2" gives 2, and "a 1" again gives 1 with exists set.
     */
    private Sequence getToolSequence(String toolName, String toolVersion) {
        String key = toolName + " " + toolVersion;
        Long id = TOOL_IDS.get(key);
        Sequence sequence;
        if (id == null) {
            id = Long.valueOf(TOOL_IDS.size() + 1);
            TOOL_IDS.put(key, id);
            sequence = new Sequence(id);
        } else {
            sequence = new Sequence(id).setExists(true);
        }
        return sequence;
    }

    /**
     * Uses ui/icon.png when the package names no icon. A read error inside the lambda becomes null
     * and is reported as a missing icon.
     */
    private long insertIcon(PreparedStatement insertIconStatement, String iconPath, File file) throws IOException, SQLException {
        ++iconId;
        if (StringUtils.isBlank(iconPath)) {
            // default
            iconPath = "ui/icon.png";
        }
        byte[] icon;
        try {
            icon = zipUtils.readPath(file, iconPath, (inputStream) -> {
                try {
                    return IOUtils.toByteArray(inputStream);
                } catch (IOException e1) {
                    // unreadable icon is reported as missing below
                }
                return null;
            });} catch (ZipException e) {
                throw new IllegalArgumentException(String.format("Something went wrong:  Couldn't read %s due to bad format.  Make sure it is a valid zip file", file.getName()));
            }
        if (icon == null) {
            throw new IllegalArgumentException(String.format("Something went wrong:  Couldn't read the icon %s which is specified in VAI %s", iconPath, file.getName()));
        }

        insertIconStatement.setLong(1, iconId);
        // Streams the bytes already held in memory, so the driver reads the icon from the array
        // rather than from the archive.
        insertIconStatement.setBinaryStream(2, new ByteArrayInputStream(icon));
        insertIconStatement.executeUpdate();

        return iconId;        
    }
}
